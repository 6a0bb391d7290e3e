/*
 * Data holder for a child: id, name, birthdate, gender and the list of its parents, each stored as
 * given with no checks.
 */
package com.dramenia.pigeon.models;

import java.util.Date;
import java.util.List;

public class Kid extends Model {

	private Integer id;
	private String name;
	private Date birthdate;
	private Gender gender;
	/**
	 * Parent has a kids list of its own, so each side of the link is set separately, and nothing
	 * here keeps the two in step.
	 */
	private List<Parent> parents;

	public Kid() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public List<Parent> getParents() {
		return parents;
	}

	public void setParents(List<Parent> parents) {
		this.parents = parents;
	}
}
