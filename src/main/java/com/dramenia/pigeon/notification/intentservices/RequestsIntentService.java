/*
 * On each intent, calls add on the request service singleton off the main thread; queued intents
 * are handled one at a time.
 */
package com.dramenia.pigeon.notification.intentservices;

import android.app.IntentService;
import android.content.Intent;

import com.dramenia.pigeon.services.RequestService;

public class RequestsIntentService extends IntentService {

    public RequestsIntentService() {
        super("RequestsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RequestService.getInstance().add();
    }
}
