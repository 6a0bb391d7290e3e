// Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatManager, replacing the SDK that no registry serves.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The chat client and, since there is no chat server, an in-memory server shared by the whole
 * process: accounts, and every user's conversations. A message sent by A to B is kept in A's
 * conversation with B and copied into B's conversation with A. When B is the user logged in here,
 * the copy is announced on the main thread as the ordered broadcast getNewMessageBroadcastAction()
 * (String extras "from" and "msgid", through the app context given to EMChat.init). A receiver of
 * the app may abort it (an open chat screen does); otherwise it reaches this SDK's own receiver at
 * the lowest priority, which posts the status-bar notification built from EMChatOptions.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private static final int PAGE_SIZE = 20;
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "chat";

	private final EMChatOptions options = new EMChatOptions();
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<Intent> pendingBroadcasts = new LinkedList<Intent>();
	private Context appContext;
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Once per start of the app (each test starts it anew, so each init registers the receiver). */
	synchronized void init(Context context) {
		appContext = context;
		IntentFilter filter = new IntentFilter(getNewMessageBroadcastAction());
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EMMessage message = getMessage(intent.getStringExtra("msgid"));
				if (message != null) {
					showNotification(message);
				}
			}
		}, filter);
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	/** Registers a chat account (done by HXSDKHelper.signUp); an existing account is kept as it is. */
	public synchronized void createAccountOnServer(String username, String password) {
		if (!accounts.containsKey(username)) {
			accounts.put(username, password);
		}
	}

	/**
	 * Either callback runs at once on the caller's thread, before login returns; the real SDK
	 * calls it later from its own thread.
	 */
	public void login(String username, String password, EMCallBack callback) {
		synchronized (this) {
			if (!accounts.containsKey(username) || !Objects.equals(accounts.get(username), password)) {
				callback.onError(EMError.INVALID_PASSWORD_USERNAME, "invalid username or password");
				return;
			}
			currentUser = username;
			for (EMConversation conversation : conversationsOf(username).values()) {
				conversation.loadLatest(PAGE_SIZE);
			}
		}
		callback.onSuccess();
	}

	/**
	 * As in login, the callback runs on the caller's thread before logout returns.
	 */
	public void logout(EMCallBack callback) {
		synchronized (this) {
			currentUser = null;
		}
		callback.onSuccess();
	}

	synchronized String getCurrentUser() {
		return currentUser;
	}

	/** The logged-in user's conversation with username, created empty when there is none. */
	public synchronized EMConversation getConversation(String username) {
		return conversationOf(currentUser, username);
	}

	/** The logged-in user's conversations, by the other user's name. */
	public synchronized Map<String, EMConversation> getAllConversations() {
		return new HashMap<String, EMConversation>(conversationsOf(currentUser));
	}

	/** A message of the logged-in user's conversations, by id. */
	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			EMMessage message = conversation.find(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Sends message from its sender (the logged-in user, or whoever EMMessage.setFrom names) to its
	 * receipt. callback may be null.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		final String from = message.getFrom();
		final String to = message.getTo();
		boolean announce;
		synchronized (this) {
			if (from == null) {
				message.status = EMMessage.Status.FAIL;
				if (callback != null) {
					callback.onError(EMError.NOT_LOGGED_IN, "not logged in");
				}
				return;
			}
			message.status = EMMessage.Status.SUCCESS;
			conversationOf(from, to).addMessage(message);
			boolean stored = conversationOf(to, from).receive(message.copy());
			announce = (stored || from.equals(to)) && to.equals(currentUser) && appContext != null;
		}
		if (announce) {
			final Intent intent = new Intent(getNewMessageBroadcastAction());
			intent.setPackage(appContext.getPackageName());
			intent.putExtra("from", from);
			intent.putExtra("msgid", message.getMsgId());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					pendingBroadcasts.add(intent);
					if (pendingBroadcasts.size() == 1) {
						broadcastNext();
					}
				}
			});
		}
		// The callback runs on the caller's thread before sendMessage returns, where the real SDK
		// reports later from its own thread.
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * One new-message broadcast at a time, as the system delivers ordered broadcasts (main thread):
	 * the next goes out once the main thread is idle, whether or not a receiver aborted this one.
	 */
	private void broadcastNext() {
		appContext.sendOrderedBroadcast(pendingBroadcasts.peek(), null);
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				pendingBroadcasts.remove();
				if (!pendingBroadcasts.isEmpty()) {
					broadcastNext();
				}
				return false;
			}
		});
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/**
	 * The same account signs in on another device: when it is the user logged in here, the session
	 * is dropped and the connection listeners hear EMError.CONNECTION_CONFLICT.
	 */
	public void signInOnAnotherDevice(String username) {
		List<EMConnectionListener> listeners;
		synchronized (this) {
			if (username == null || !username.equals(currentUser)) {
				return;
			}
			currentUser = null;
			listeners = new ArrayList<EMConnectionListener>(connectionListeners);
		}
		for (EMConnectionListener listener : listeners) {
			listener.onDisconnected(EMError.CONNECTION_CONFLICT);
		}
	}

	private Map<String, EMConversation> conversationsOf(String user) {
		Map<String, EMConversation> map = conversations.get(user);
		if (map == null) {
			map = new HashMap<String, EMConversation>();
			conversations.put(user, map);
		}
		return map;
	}

	private EMConversation conversationOf(String user, String with) {
		Map<String, EMConversation> map = conversationsOf(user);
		EMConversation conversation = map.get(with);
		if (conversation == null) {
			conversation = new EMConversation(with);
			map.put(with, conversation);
		}
		return conversation;
	}

	/** Status-bar notification for a new message that no screen of the app took. */
	private void showNotification(EMMessage message) {
		Context context = appContext;
		OnMessageNotifyListener texts = options.notifyListener;
		String text = ((TextMessageBody) message.getBody()).getMessage();
		String ticker = texts == null ? message.getFrom() + ": " + text : texts.onNewMessageNotify(message);
		String title = texts == null ? null : texts.onSetNotificationTitle(message);
		if (title == null) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		int users = 0;
		int messages = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			if (conversation.getUnreadMsgCount() > 0) {
				users++;
				messages += conversation.getUnreadMsgCount();
			}
		}
		String content = texts == null ? ticker : texts.onLatestMessageNotify(message, users, messages);
		int icon = texts == null ? 0 : texts.onSetSmallIcon(message);
		Intent tap = options.clickListener == null
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: options.clickListener.onNotificationClick(message);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon).setTicker(ticker)
				.setContentTitle(title).setContentText(content).setWhen(message.getMsgTime()).setAutoCancel(true);
		if (tap != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, tap,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFY_ID, builder.build());
	}
}
