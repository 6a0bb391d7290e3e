package com.dramenia.pigeon.chat;

/**
 * Chat settings of the app.
 */
public abstract class HXSDKModel {

	public abstract boolean getUseHXRoster();

	public abstract boolean isDebugMode();

	/**
	 * DefaultHXSDKModel returns the package name.
	 */
	public abstract String getAppProcessName();
}
