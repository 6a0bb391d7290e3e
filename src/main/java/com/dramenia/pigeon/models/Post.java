/*
 * Data holder for a message sent to one or more classes, with its author, its send time and the
 * counts of parents who have and have not read it.
 */
package com.dramenia.pigeon.models;

import java.util.Date;
import java.util.List;

public class Post extends Model {

	private Integer id;
	private String message;
	private User author;
	private Date sentAt;
	private List<Clazz> classes;
	/**
	 * The read and unread counts have no setters here. They are Integer, so they stay null until
	 * filled, and code that unboxes them must allow for that.
	 */
	private Integer parentsOfRead;
	private Integer parentsOfUnread;

	public Post() {
	}

	public Integer getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public List<Clazz> getClasses() {
		return classes;
	}

	public void setClasses(List<Clazz> classes) {
		this.classes = classes;
	}

	public Integer getParentsOfRead() {
		return parentsOfRead;
	}

	public Integer getParentsOfUnread() {
		return parentsOfUnread;
	}
}
