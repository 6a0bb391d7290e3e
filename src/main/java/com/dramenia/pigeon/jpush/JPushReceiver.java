/*
 * Broadcast receiver that forwards each received intent and its context unchanged to the shared
 * notification service, which does all the handling.
 */
package com.dramenia.pigeon.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dramenia.pigeon.services.NotificationService;

/**
 * 极光推送广播接收者静态类
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationService.getInstance().toReceiver(context, intent);
	}
}
