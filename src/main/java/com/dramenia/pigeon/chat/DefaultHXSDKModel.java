package com.dramenia.pigeon.chat;

import android.content.Context;

/**
 * Default chat settings: no server roster, no debug mode, the app's main process.
 */
public class DefaultHXSDKModel extends HXSDKModel {

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean getUseHXRoster() {
		return false;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public String getAppProcessName() {
		// The package name is the main process's name unless the manifest sets another.
		return context.getPackageName();
	}
}
