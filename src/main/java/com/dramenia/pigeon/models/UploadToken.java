package com.dramenia.pigeon.models;

/**
 * Holds only a token, read through getToken; it has no setter.
 */
public class UploadToken extends Model {

	/** The photo storage's upload token. */
	private String token;

	public String getToken() {
		return token;
	}
}
