// Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatOptions, replacing the SDK that no registry serves.
package com.easemob.chat;

/** Listeners the chat manager uses to build and open the new-message notification. */
public class EMChatOptions {
	OnNotificationClickListener clickListener;
	OnMessageNotifyListener notifyListener;

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		clickListener = listener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}
}
