/*
 * On each intent, runs the notification service's initialization on the IntentService worker
 * thread, one intent at a time.
 */
package com.dramenia.pigeon.notification.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.NotificationService;

public class InitializeService extends IntentService {

    public InitializeService() {
        super("");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationService.getInstance().onInit();
        }
    }
