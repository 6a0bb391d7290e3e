/*
 * Wraps another BitmapDisplayer and forwards a bitmap only when the target view's tag equals the
 * URL given at construction, so a view reused for another URL keeps its image.
 */
package com.dramenia.pigeon.bitmap;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class TagBitmapDisplayer implements BitmapDisplayer {
	private String tagObject;

	private String imageUrl;

	private BitmapDisplayer displayer;

	public TagBitmapDisplayer(String imageUrl, BitmapDisplayer displayer) {
		this.imageUrl = imageUrl;
		this.displayer = displayer;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// The wrapped view needs a non-null tag, since equals is called on it.
		if (imageAware.getWrappedView().getTag().equals(imageUrl)) {
			displayer.display(bitmap, imageAware, loadedFrom);
		}
	}
}
