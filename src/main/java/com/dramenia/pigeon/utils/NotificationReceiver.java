/*
 * Makes a ModelLoader reload whenever a local broadcast with the message-received action arrives.
 * Attaching the loader registers this receiver with the app-wide LocalBroadcastManager, and
 * ModelLoader calls unregisterReceiver when a load is cancelled.
 */
package com.dramenia.pigeon.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.chat.PigeonApplication;

public class NotificationReceiver extends BroadcastReceiver implements ModelObserver	{
	private ModelLoader loader;
	@Override
	public void onReceive(Context context, Intent intent) {
		LogDog.i();
		if(loader!=null){
			// reload clears the load-more flag and signals changed content, so the loader fetches
			// its first page again.
			loader.reload();
		}
	}
	@Override
	public void setModelLoader(ModelLoader loader) {
		this.loader=loader;
		initReceiver();
		
	}
	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(1000);
		intentFilter.addAction("MESSAGE_RECEIVED_ACTION");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PigeonApplication
				.getInstance());
		localBroadcastManager.registerReceiver(this, intentFilter);
	}
	
	@Override
	public BroadcastReceiver unregisterReceiver(){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PigeonApplication
				.getInstance());
		localBroadcastManager.unregisterReceiver(this);
		return this;
	}
}
