/*
 * Holds the name, mobile number and pinyin of a contact, each stored as given with no checks and
 * null until its setter runs.
 */
package com.dramenia.pigeon.models;

/**
 * An entry of the phone book.
 */
public class Contact extends Model {

	private String name;
	private String mobile;
	private String pinyin;

	public Contact() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
