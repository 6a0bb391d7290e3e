// Stand-in for the Easemob chat SDK's com.easemob.chat.OnMessageNotifyListener, replacing the SDK that no registry serves.
package com.easemob.chat;

/** Texts and icon of the new-message notification; null title / 0 icon mean the app's label / icon. */
public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);
}
