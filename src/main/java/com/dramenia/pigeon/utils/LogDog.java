package com.dramenia.pigeon.utils;

import android.util.Log;

/**
 * Static logger of the app, tag "Pigeon".
 */
public class LogDog {

	private static final String TAG = "Pigeon";

	/** The method that called into LogDog. */
	private static String caller() {
		// Index 0 is caller(), 1 the LogDog method, 2 whoever called that method. Calling caller()
		// from one level deeper reports the wrong frame.
		return new Throwable().getStackTrace()[2].toString();
	}

	/** Logs the calling method. */
	public static void i() {
		Log.i(TAG, caller());
	}

	public static void i(Object message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	/** Logs the calling method and the thread it runs on. */
	public static void t() {
		Log.i(TAG, caller() + " on " + Thread.currentThread().getName());
	}
}
