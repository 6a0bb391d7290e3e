package com.dramenia.pigeon.models;

/**
 * One photo with its message. author and sentAt have no setters, so only an object filled from
 * elsewhere carries them.
 */
public class Photo extends Model {

	private Integer id;
	/** Local file path, or the uploaded URL sent as "url" when a photo is created. */
	private String imagerUrl;
	private String message;
	private User author;
	private String sentAt;
	/**
	 * Separate from imagerUrl: this holds the server's list-size and original image addresses.
	 */
	private Url url;

	public Photo() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getImagerUrl() {
		return imagerUrl;
	}

	public void setImagerUrl(String imagerUrl) {
		this.imagerUrl = imagerUrl;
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

	public String getSentAt() {
		return sentAt;
	}

	public Url getUrl() {
		return url;
	}

	public void setUrl(Url url) {
		this.url = url;
	}

	/**
	 * The server's image URLs of one photo: the list size and the original.
	 */
	public static class Url extends Model {
		private String xxhdpi;
		private String original;

		public String getXxhdpi() {
			return xxhdpi;
		}

		public String getOriginal() {
			return original;
		}
	}
}
