/*
 * Lets ModelLoader attach a watcher and detach it on cancel.
 */
package com.dramenia.pigeon.utils;

import android.content.BroadcastReceiver;

public interface ModelObserver {
	
	public void setModelLoader(ModelLoader loader);
	
	public  BroadcastReceiver unregisterReceiver();
}
