/*
 * Data holder for a teacher's id, name, mobile and avatar. id and avatar can only be read here,
 * while name and mobile can also be set.
 */
package com.dramenia.pigeon.models;

public class Teacher extends Model {

	private Integer id;
	private String name;
	private String mobile;
	private String avatar;

	public Teacher() {
	}

	public Integer getId() {
		return id;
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

	public String getAvatar() {
		return avatar;
	}
}
