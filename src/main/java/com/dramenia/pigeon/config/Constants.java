/*
 * Shared constant strings for broadcast actions, preference keys and storage folder names, plus
 * two helpers: a mobile number check and a version name lookup. Every field is final except
 * TempOfUsernameFromUserLogout, which can change at run time.
 */
package com.dramenia.pigeon.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dramenia.pigeon.chat.PigeonApplication;

import java.util.regex.Pattern;

public class Constants {
	public static final String LOGIN = "com.dramenia.pigeon.app.login";
	public static final String LOGOUT = "com.dramenia.pigeon.app.logout";
	public static final String UPDATE_APP = "com.dramenia.pigeon.update";
	public static final String ONCREATE = "com.dramenia.pigeon.app.create";
	public static final String SIGNUP = "com.dramenia.pigeon.app.sign";
	public static final String LOGIN_CHAT_ACTION = "com.dramenia.pigeon.chat.login";
	public static final String LOGOUT_CHAT_ACTION = "com.dramenia.pigeon.chat.logout";
	public static final String INIT_CHAT_ACTION = "com.dramenia.pigeon.chat.initialize";
	public static final String SIGNUP_CHAT_ACTION = "com.dramenia.pigeon.chat.sign";
	public static final String ROLLBACK_CHAT_ACTION = "com.dramenia.pigeon.chat.rollback";
	public static final String REMOVED_CHAT_ACTION = "com.dramenia.pigeon.chat.removed";
	public static final String CONNECTED_ERROR_CHAT_ACTION = "com.dramenia.pigeon.chat.connected.error";
	public static final String MESSAGE_RECEIVED_ACTION = "MESSAGE_RECEIVED_ACTION";
	public static final String LOGIN_NOTIFY_ACTION = "com.dramenia.pigeon.notify.login";
	public static final String LOGOUT_NOTIFY_ACTION = "com.dramenia.pigeon.notify.logout";
	public static final String INIT_NOTIFY_ACTION = "com.dramenia.pigeon.notify.initialize";
	public static final String Requests = "com.dramenia.pigeon.notify.request";
	public static final String SP_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String SP_TOKEN_TYPE = "TOKEN_TYPE";
	public static final String SP_REFRESH_TOKEN = "REFRESH_TOKEN";
	public static final String SP_EXPIRED = "EXPIRED";
	public static final String mainFilePath = "beixin";
	public static final String photoSavePath ="beixin_image";
	public static final String cameraCachePath = "beixin_camera";
	public static final String uploadCachePath = "beixin_upload";
	/**
	 * Not final, so it is the only field here that can change at run time; it starts empty.
	 */
	public static String TempOfUsernameFromUserLogout ="";
	/**
	 * Eleven digits: a three-digit prefix from the listed ranges, then eight more digits. For
	 * example, 13812345678 matches, while 16212345678 (prefix not listed) and 1381234567 (one
	 * digit short) do not.
	 */
	public static final String mobilePattern = "^(13[0-9]|15[012356789]|17[0678]|18[0-9]|14[57])[0-9]{8}$";
	
	public static boolean isMobile(String mobile) {
		// Pattern.matches requires the whole string to fit the pattern, not just a part of it; a
		// null argument throws.
		return Pattern.matches(mobilePattern, mobile);
	}
	
	public static String getAppVersion() {
		// This empty value is returned when the package lookup fails.
		String appVersion = "";
		PackageManager pkManager = PigeonApplication.getInstance().getPackageManager();
		try {
			// Flags 0 requests no extra package details; only versionName is read.
			PackageInfo packageInfo = pkManager.getPackageInfo(
					PigeonApplication.getInstance().getPackageName(), 0);
			appVersion = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}
}
