/*
 * Checked exception whose message is also kept as the error response text, which getErrorResponse
 * returns.
 */
package com.dramenia.pigeon.models;

public class ServiceException extends Exception {

	private String errorRespounds;

	public ServiceException(String str) {
		super(str);
		errorRespounds = str;
	}

	public String getErrorResponse() {
		return errorRespounds;
	}

}
