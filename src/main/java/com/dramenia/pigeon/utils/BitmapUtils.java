package com.dramenia.pigeon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	private static final int MAX_BYTES = 100 * 1024;

	/**
	 * Quality compression: lowers the JPEG quality in steps of 10 until the image fits in 100 KB
	 * (or quality 10 is reached) and returns the image decoded from that JPEG.
	 */
	public static Bitmap compress(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// There are at most nine more passes at quality 90, 80, ... 10. At 10 the result is
		// returned even if it is still over 100 KB.
		while (out.size() > MAX_BYTES && quality > 10) {
			// Without the reset, size() would count the previous attempt's bytes as well.
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
