// Stand-in for the JPush SDK's cn.jpush.android.api.CustomPushNotificationBuilder, replacing the SDK that no registry serves.
package cn.jpush.android.api;

import android.content.Context;

/** A push notification style drawn with the app's layout and its icon/title/text view ids. */
public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {
	public final int layout;
	public final int iconViewId;
	public final int titleViewId;
	public final int textViewId;
	public int layoutIconDrawable;

	public CustomPushNotificationBuilder(Context context, int layout, int iconViewId, int titleViewId, int textViewId) {
		super(context);
		this.layout = layout;
		this.iconViewId = iconViewId;
		this.titleViewId = titleViewId;
		this.textViewId = textViewId;
	}
}
