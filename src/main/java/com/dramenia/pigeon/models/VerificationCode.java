/*
 * Read-only data of a verification code: the code itself, how long it stays valid, and when it
 * expires.
 */
package com.dramenia.pigeon.models;

import java.util.Date;

public class VerificationCode extends Model {

	private String code;
	/** Seconds the code stays valid. */
	private int duration;
	private Date expiredAt;

	public String getCode() {
		return code;
	}

	public int getDuration() {
		return duration;
	}

	public Date getExpiredAt() {
		return expiredAt;
	}
}
