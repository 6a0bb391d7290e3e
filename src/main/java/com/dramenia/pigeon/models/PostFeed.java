/*
 * Feed entry of a message for one class: id, message, author, class, send time as text, and a read
 * flag, which is the only field with a setter.
 */
package com.dramenia.pigeon.models;

public class PostFeed extends Model {

	private Integer id;
	private String message;
	private User author;
	private Clazz clazz;
	private String sentAt;
	private Boolean read;

	public Integer getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public User getAuthor() {
		return author;
	}

	public Clazz getClazz() {
		return clazz;
	}

	public String getSentAt() {
		return sentAt;
	}

	public Boolean getRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}
}
