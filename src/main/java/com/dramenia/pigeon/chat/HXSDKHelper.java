package com.dramenia.pigeon.chat;

import android.content.Context;

import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;

/**
 * Sets up the chat SDK for the app: its model, the notification options and the connection
 * listener; subclasses supply the app's parts through the hooks.
 */
public abstract class HXSDKHelper {

	protected Context appContext;

	protected HXSDKModel hxModel;

	public boolean onInit(Context context) {
		appContext = context;
		// appContext is set first so createModel can use it.
		hxModel = createModel();
		EMChat.getInstance().init(context);
		initHXOptions();
		EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
			@Override
			public void onDisconnected(int error) {
				// Only a connection conflict is handed on; other disconnect errors are ignored
				// here.
				if (error == EMError.CONNECTION_CONFLICT) {
					onConnectionConflict();
				}
			}
		});
		// Always returns true.
		return true;
	}

	/**
	 * Creates the chat account on the chat server.
	 */
	public void signUp(String username, String password) {
		// SignUpIntentService passes the username as the password too.
		EMChatManager.getInstance().createAccountOnServer(username, password);
	}

	protected void initHXOptions() {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// With no override the listeners set are null.
		options.setNotifyText(getMessageNotifyListener());
		options.setOnNotificationClickListener(getNotificationClickListener());
	}

	protected OnMessageNotifyListener getMessageNotifyListener() {
		return null;
	}

	protected OnNotificationClickListener getNotificationClickListener() {
		return null;
	}

	protected void onConnectionConflict() {
	}

	protected void onCurrentAccountRemoved() {
	}

	protected abstract HXSDKModel createModel();

	public HXSDKModel getModel() {
		return hxModel;
	}
}
