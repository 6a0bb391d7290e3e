/*
 * Runs chat service initialization on the IntentService worker thread, one queued intent at a
 * time, without reading the intent's contents.
 */
package com.dramenia.pigeon.chat.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.ChatService;

public class InitializeService extends IntentService {

	public InitializeService() {
		super("InitializeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ChatService.getInstance().onInit();
	}
}
