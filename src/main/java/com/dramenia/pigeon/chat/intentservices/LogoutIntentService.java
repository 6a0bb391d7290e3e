/*
 * Logs an entry, then hands logout to the shared chat service on the IntentService worker thread;
 * the intent's contents are never read.
 */
package com.dramenia.pigeon.chat.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.ChatService;
import com.dramenia.pigeon.utils.LogDog;

public class LogoutIntentService extends IntentService {

	public LogoutIntentService() {
		super("");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		LogDog.i();
		ChatService.getInstance().onLogout();

	}

}
