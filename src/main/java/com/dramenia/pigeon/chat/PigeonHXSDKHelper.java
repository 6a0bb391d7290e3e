/*
 * Customizes the chat SDK helper: initHXOptions installs the notification text and click listeners
 * made by the two factory methods, createModel supplies this app's model, and a volatile logout
 * flag is kept up to date from SDK callbacks. The flag turns true on a connection conflict or a
 * successful logout, and false only after a successful login. A conflict also sends a local
 * broadcast with the removed-chat action.
 */
package com.dramenia.pigeon.chat;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.NavigatorActivity;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.navigators.ChatNavigator;

public class PigeonHXSDKHelper extends HXSDKHelper {

	private volatile boolean isLogout = false;

	// override default notification to customize notification bar.
	@Override
	protected void initHXOptions() {
		super.initHXOptions();
		// Runs after the base setup, so these two listeners are the ones left in the chat options.
		EMChatOptions chatOptions = EMChatManager.getInstance()
				.getChatOptions();
		chatOptions.setOnNotificationClickListener(getNotificationClickListener());
		chatOptions.setNotifyText(getMessageNotifyListener());
	}

	@Override
	protected OnMessageNotifyListener getMessageNotifyListener() {
		return new OnMessageNotifyListener() {
			@Override
			public String onNewMessageNotify(EMMessage emMessage) {
				// 设置状态栏的消息提示，可以根据message的类型做相应提示
				String ticker = CommonUtils.getMessageDigest(emMessage,
						appContext);
				if (emMessage.getType() == EMMessage.Type.TXT) {
					// Masks bracketed tokens of two or three characters, e.g. "hi[ab]" becomes
					// "hi[表情]"; other message types keep their digest unchanged.
					ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				}
				String nicknameString = "";
				// Uses the "name" attribute when the message has one, otherwise the sender id,
				// e.g. a message from u1 with no name gives "u1: hi".
				nicknameString = emMessage.getStringAttribute("name",null) == null ? emMessage.getFrom() : emMessage.getStringAttribute("name",null);
				
				return nicknameString + ": " + ticker;
			}

			@Override
			public String onLatestMessageNotify(EMMessage emMessage,
					int fromUsersNum, int messageNum) {
				// e.g. 2 senders and 5 messages give "2", then the resource text, then "5条消息".
				return fromUsersNum + PigeonApplication.getInstance().getResources().getString(R.string.contect_string) + messageNum + "条消息";

			}

			@Override
			public String onSetNotificationTitle(EMMessage emMessage) {
				return null;
			}

			@Override
			public int onSetSmallIcon(EMMessage emMessage) {
				// 设置状态栏小图标
				return 0;
			}
		};
	}

	@Override
	protected OnNotificationClickListener getNotificationClickListener() {
		return new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				Intent intent = new Intent(appContext, NavigatorActivity.class);
				User user = new User();
				String from = message.getFrom();
				String name = message.getStringAttribute("name",null);
				user.setUsername(from);
				user.setName(name);
				ChatNavigator navigator = new ChatNavigator(user);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("navigator", navigator);
				return intent;
			}
		};
	}

	@Override
	protected void onConnectionConflict() {
		isLogout = true;

		Intent intent = new Intent(Constants.REMOVED_CHAT_ACTION);
		LocalBroadcastManager.getInstance(PigeonApplication.getInstance())
				.sendBroadcast(intent);
	}

	@Override
	protected void onCurrentAccountRemoved() {

	}

	@Override
	protected HXSDKModel createModel() {
		return new PigeonHXSDKModel(appContext);
	}

	public boolean isLogout() {
		return isLogout;
	}

	@Override
	public PigeonHXSDKModel getModel() {
		// The cast holds as long as hxModel is the object that createModel returned.
		return (PigeonHXSDKModel) hxModel;
	}

	public void login(String username, String password) {
		// Asynchronous: returns before the result is known, and a failed login leaves isLogout
		// unchanged because onError does nothing.
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				isLogout = false;
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {

			}
		});
	}

	public void logout() {
		// Follows the same pattern as login; isLogout becomes true only once the SDK reports
		// success.
		EMChatManager.getInstance().logout(new EMCallBack() {

			@Override
			public void onSuccess() {
				isLogout = true;
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {

			}
		});
	}

}
