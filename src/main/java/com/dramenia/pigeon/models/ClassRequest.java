/*
 * Data of a class request: its id, one class or a list of classes, the school, whether it was
 * confirmed, by which teacher and when, and when it was requested. Subclasses define submit and
 * confirm, both of which may throw.
 */
package com.dramenia.pigeon.models;

import java.util.Date;
import java.util.List;

public abstract class ClassRequest extends Model {

	/**
	 * A wrapper type, so null until an id is set.
	 */
	private Integer id;
	private Clazz clazz;
	private List<Clazz> clazzs;
	private School school;
	/**
	 * A Boolean, so null is a third state besides true and false; unboxing it without a null check
	 * throws NullPointerException.
	 */
	private Boolean confirmed;
	private Teacher confirmedBy;
	private Date confirmedAt;
	private Date requestedAt;

	public abstract void submit() throws Exception;

	public abstract void confirm() throws Exception;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Clazz getClazz() {
		return clazz;
	}

	public void setClazz(Clazz clazz) {
		this.clazz = clazz;
	}

	public List<Clazz> getClazzs() {
		return clazzs;
	}

	public void setClazzs(List<Clazz> clazzs) {
		this.clazzs = clazzs;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Teacher getConfirmedBy() {
		return confirmedBy;
	}

	public void setConfirmedBy(Teacher confirmedBy) {
		this.confirmedBy = confirmedBy;
	}

	public Date getConfirmedAt() {
		return confirmedAt;
	}

	public void setConfirmedAt(Date confirmedAt) {
		this.confirmedAt = confirmedAt;
	}

	public Date getRequestedAt() {
		return requestedAt;
	}

	public void setRequestedAt(Date requestedAt) {
		this.requestedAt = requestedAt;
	}
}
