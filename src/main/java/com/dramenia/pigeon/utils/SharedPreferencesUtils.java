package com.dramenia.pigeon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramenia.pigeon.chat.PigeonApplication;

/**
 * The app's settings store; the put methods save at once and return this for chaining.
 */
public class SharedPreferencesUtils {

	private static SharedPreferencesUtils instance;

	private SharedPreferencesUtils() {
	}

	/**
	 * Synchronized so that two threads never create two instances.
	 */
	public static synchronized SharedPreferencesUtils getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesUtils();
		}
		return instance;
	}

	/** Looked up on each call, so it always belongs to the running application. */
	private SharedPreferences preferences() {
		return PigeonApplication.getInstance().getSharedPreferences("pigeon", Context.MODE_PRIVATE);
	}

	/** "" when the key is absent. */
	public String getString(String key) {
		return preferences().getString(key, "");
	}

	/** 0 when the key is absent. */
	public long getLong(String key) {
		return preferences().getLong(key, 0);
	}

	public SharedPreferencesUtils putString(String key, String value) {
		// apply() writes to disk in the background. A get right after still sees the new value,
		// since the in-memory copy changes at once.
		preferences().edit().putString(key, value).apply();
		return this;
	}

	public SharedPreferencesUtils putLong(String key, long value) {
		preferences().edit().putLong(key, value).apply();
		return this;
	}

	/**
	 * Same as putString.
	 */
	public SharedPreferencesUtils put(String key, String value) {
		return putString(key, value);
	}
}
