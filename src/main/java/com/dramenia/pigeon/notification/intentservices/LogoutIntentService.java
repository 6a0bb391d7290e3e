/*
 * On each intent, runs the notification service's logout handling on the IntentService worker
 * thread rather than the main thread.
 */
package com.dramenia.pigeon.notification.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.NotificationService;

public class LogoutIntentService extends IntentService {

    public LogoutIntentService() {
        super("");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationService.getInstance().onLogout();
    }
}
