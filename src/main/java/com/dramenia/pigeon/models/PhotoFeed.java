/*
 * Feed entry of a photo: the message, the author, the send time as text and the image URLs as
 * Photo.Url. Only message can be set here.
 */
package com.dramenia.pigeon.models;

public class PhotoFeed extends Model {

	private String message;
	private User author;
	private String sentAt;
	private Photo.Url url;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public User getAuthor() {
		return author;
	}

	public String getSentAt() {
		return sentAt;
	}

	public Photo.Url getUrl() {
		return url;
	}
}
