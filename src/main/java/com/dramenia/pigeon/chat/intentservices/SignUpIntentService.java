package com.dramenia.pigeon.chat.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.ChatService;

/**
 * Creates the chat account on the IntentService worker thread. The sign-up broadcast carries only
 * the username, which is therefore also the chat password LoginIntentService logs in with.
 */
public class SignUpIntentService extends IntentService {

	public SignUpIntentService() {
		super("SignUpIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String username = intent.getStringExtra("username");
		// The password equals the username so that LoginIntentService can log in with the username
		// alone.
		ChatService.getInstance().onSignUp(username, username);
	}
}
