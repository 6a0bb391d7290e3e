// Stand-in for the JPush SDK's cn.jpush.android.api.PushNotificationBuilder, replacing the SDK that no registry serves.
package cn.jpush.android.api;

/** A style for push notifications, registered under an id with JPushInterface.setPushNotificationBuilder. */
public interface PushNotificationBuilder {
}
