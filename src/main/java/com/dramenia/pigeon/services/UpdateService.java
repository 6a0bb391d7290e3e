/*
 * init must store a Context before registerAllBroadcast or unregisterAllBroadcast is called,
 * because both get the LocalBroadcastManager from mContext. Registering more than once with the
 * same receiver object adds no second update check per broadcast, since one receiver instance is
 * reused.
 */
package com.dramenia.pigeon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.utils.IAllBroadcast;
import com.umeng.update.UmengUpdateAgent;

/**
 * Lazy singleton that starts an update check when a local "com.dramenia.pigeon.update" broadcast
 * arrives.
 */
public class UpdateService implements IAllBroadcast{

    private static UpdateService service;
    private Context mContext;
    private UpdateReceiver updateReceiver = new UpdateReceiver();

    private UpdateService(){}

    public static UpdateService getInstance(){
        if(service == null){
            service = new UpdateService();
        }
        return service;
    }
    @Override
    public void registerAllBroadcast() {
        IntentFilter intentFilter = new IntentFilter("com.dramenia.pigeon.update");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void unregisterAllBroadcast() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(updateReceiver);
    }

    @Deprecated
    public void init(Context context) {
        // The singleton keeps this Context for as long as the process lives.
        mContext = context;
    }

    private void initUpdate(Context context){
        UmengUpdateAgent.update(context);
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the Context handed to the receiver, not mContext, for the update check.
            initUpdate(context);
        }
    }
}
