/*
 * A class of a school, held as plain data: name, size, its school and its teachers. No field has a
 * check or a default, so each is null until set, and getTeachers returns the very list that was
 * passed to setTeachers.
 */
package com.dramenia.pigeon.models;

import java.util.List;

public class Clazz extends Model {

	private Integer id;
	private String name;
	private Integer size;
	private School school;
	private List<Teacher> teachers;

	public Clazz() {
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

	public Integer getSize() {
		return size;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public List<Teacher> getTeachers() {
		return teachers;
	}

	public void setTeachers(List<Teacher> teachers) {
		this.teachers = teachers;
	}
}
