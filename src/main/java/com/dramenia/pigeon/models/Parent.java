/*
 * Data holder for a child's parent: contact details, avatar, the relationship to the kids and the
 * kids list. getRelationshipId is the one method with logic.
 */
package com.dramenia.pigeon.models;

import java.util.List;

public class Parent extends Model {

	private Integer id;
	private String name;
	private String mobile;
	private String avatar;
	private Relationship relationship;
	private String relationshipId;
	private List<Kid> kids;

	public Parent() {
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

	public Relationship getRelationship() {
		return relationship;
	}

	public void setRelationship(Relationship relationship) {
		this.relationship = relationship;
	}

	/**
	 * The relationship code; only setRelationship is ever called, so it falls back to that code.
	 */
	public String getRelationshipId() {
		// A non-null relationshipId is returned as it is. If it is null and relationship is set,
		// the result is relationship.getCode(). If both are null, the result is null.
		return relationshipId != null || relationship == null ? relationshipId : relationship.getCode();
	}

	public List<Kid> getKids() {
		return kids;
	}

	public void setKids(List<Kid> kids) {
		this.kids = kids;
	}
}
