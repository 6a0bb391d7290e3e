/*
 * Checked exception that wraps either a cause or a message, with optional error details and
 * request fields. Only error and href have setters; method and resource have getters, but nothing
 * here assigns them.
 */
package com.dramenia.pigeon.models;

public class ApplicationException extends Exception {
	private Error error;
	private String href;
	private String method;
	private String resource;

	public ApplicationException(Exception exception) {
        super(exception);
    }

	public ApplicationException(String string) {
		super(string);
    }

	public Error getError() {
		return error;
	}

	public String getResource() {
		return resource;
	}

	public String getMethod() {
		return method;
	}

	public void setHref(String href) {
		this.href = href;
	}
	
	public String getHref() {
		return href;
	}
	
	public void setError(Error error) {
		this.error = error;
	}
	
	public static class Error {
		private Integer code;
		private String name;
		private String message;
		private Integer status;

		public String getName() {
			return name;
		}
		
		public Integer getCode() {
			return code;
		}
		
		public Integer getStatus() {
			return status;
		}

		public String getMessage() {
			// Strips every double quote and stores the result back in the field, e.g. "\"bad\""
			// becomes "bad" for this and every later call.
			message = message.replaceAll("\"", "");
			return message;
		}
		
		public void setCode(Integer code) {
			this.code = code;
		}
	}
}
