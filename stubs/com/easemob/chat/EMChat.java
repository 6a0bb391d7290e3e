// Stand-in for the Easemob chat SDK's com.easemob.chat.EMChat, replacing the SDK that no registry serves.
package com.easemob.chat;

import android.content.Context;

/** SDK entry: init(Context) gives the chat manager the app context it broadcasts and notifies through. */
public class EMChat {
	private static final EMChat instance = new EMChat();
	private boolean autoLogin = true;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().init(context.getApplicationContext());
	}

	/** Recorded only: the stand-in never logs in by itself. */
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
