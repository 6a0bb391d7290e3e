/*
 * Account data of a user: login name, display name, avatar, status, and the ids and records of the
 * teacher or parent the account belongs to.
 */
package com.dramenia.pigeon.models;

public class User extends Model {

	private Integer id;
	private String username;
	private String name;
	private String avatar;
	/**
	 * status, teacherId and parentId have getters only. They are Integer, so each is null until
	 * filled.
	 */
	private Integer status;
	private Integer teacherId;
	private Integer parentId;
	/**
	 * The teacher and parent records are set apart from teacherId and parentId, and nothing here
	 * keeps a record and its id matching.
	 */
	private Teacher teacher;
	private Parent parent;

	public User() {
	}

	public Integer getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getTeacherId() {
		return teacherId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
	}

	public Parent getParent() {
		return parent;
	}

	public void setParent(Parent parent) {
		this.parent = parent;
	}
}
