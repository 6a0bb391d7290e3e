package com.dramenia.pigeon.chat.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.ChatService;

/**
 * Runs chat login on the IntentService worker thread. The login broadcast carries only the
 * username, which is therefore also the chat password, as SignUpIntentService registers it.
 */
public class LoginIntentService extends IntentService {

	public LoginIntentService() {
		super("LoginIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String username = intent.getStringExtra("username");
		// Must match SignUpIntentService; a missing extra passes null for both.
		ChatService.getInstance().onLogin(username, username);
	}
}
