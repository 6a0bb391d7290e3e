/*
 * Model settings for the chat helper: it uses the SDK roster, runs in debug mode and reports the
 * app's package name as the process name.
 */
package com.dramenia.pigeon.chat;

import android.content.Context;

public class PigeonHXSDKModel extends DefaultHXSDKModel {

	public PigeonHXSDKModel(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean getUseHXRoster() {
		return true;
	}

	@Override
	public boolean isDebugMode() {
		return true;
	}
	
	@Override
	public String getAppProcessName() {
		return PigeonApplication.getInstance().getPackageName();
	}
}
