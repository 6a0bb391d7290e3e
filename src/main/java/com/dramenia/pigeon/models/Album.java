/*
 * Holds one gallery bucket's name, photo count and photo list, plus a selection flag for lists.
 */
package com.dramenia.pigeon.models;

import java.util.List;

/**
 * A bucket of the device's photo gallery.
 */
public class Album extends Model {

	public String bucketName;
	/**
	 * Set separately from photoList; nothing here keeps it equal to the list's size.
	 */
	public int count;
	public List<Photo> photoList;
	/**
	 * False until setIsSelected changes it.
	 */
	private boolean isSelected;

	public Album() {
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public List<Photo> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<Photo> photoList) {
		this.photoList = photoList;
	}
}
