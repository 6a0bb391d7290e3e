package com.dramenia.pigeon.notification.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.NotificationService;

/**
 * Runs the notification service's login step (push alias = username) in the background; the
 * login broadcast carries no password.
 */
public class LoginIntentService extends IntentService {

    public LoginIntentService() {
        super("");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The password is null because only the username travels in the intent. The username is
        // null too if the extra is absent.
        NotificationService.getInstance().onLogin(intent.getStringExtra("username"), null);
    }
}
