/*
 * Base for parcelable class contacts with a mobile number; subclasses define compare against a
 * target JID string.
 */
package com.dramenia.pigeon.models;

import android.os.Parcelable;

public abstract class ClassContact implements Parcelable {

	private String mobile;

	public ClassContact() {
	}

	public abstract boolean compare(String targetJid);

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
