// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface, replacing the SDK that no registry serves.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The push client. There is no push server: it keeps the stopped flag, the alias and tags it was
 * given (answering the callback with code 0 on the main thread) and the notification styles;
 * pushes reach the app only as broadcasts with the actions and extras below.
 */
public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	/** What the stand-in was told (read by tests). */
	public static volatile boolean initialized;
	public static volatile boolean debugMode;
	public static volatile boolean stopped;
	public static volatile String alias;
	public static volatile Set<String> tags;
	public static final Map<Integer, PushNotificationBuilder> builders = new HashMap<Integer, PushNotificationBuilder>();

	/**
	 * Only sets a flag, unlike the SDK, which starts its push service here.
	 */
	public static void init(Context context) {
		initialized = true;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		// Always answers code 0, unlike the SDK, which reports failures with non-zero codes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}

	public static void setPushNotificationBuilder(Integer id, PushNotificationBuilder builder) {
		synchronized (builders) {
			builders.put(id, builder);
		}
	}
}
