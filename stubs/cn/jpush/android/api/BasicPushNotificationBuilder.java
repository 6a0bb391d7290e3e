// Stand-in for the JPush SDK's cn.jpush.android.api.BasicPushNotificationBuilder, replacing the SDK that no registry serves.
package cn.jpush.android.api;

import android.content.Context;

/** Status-bar icon, Notification flags and defaults of a push notification style. */
public class BasicPushNotificationBuilder implements PushNotificationBuilder {
	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;
	public String developerArg0;

	public BasicPushNotificationBuilder(Context context) {
	}
}
