/*
 * A lazily created singleton whose broadcast methods are empty, plus a nested lifecycle callback.
 * The callback reports only the resume and the pause of each activity to MobclickAgent and ignores
 * the other five lifecycle events.
 */
package com.dramenia.pigeon.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dramenia.pigeon.utils.IAllBroadcast;
import com.umeng.analytics.MobclickAgent;

/**
 * Usage statistics: page events of every activity go to Umeng analytics through
 * UmengRegisterActivityLifecycleCallBack, which the application registers.
 */
public class StatisticalService implements IAllBroadcast {

	private static StatisticalService service;

	private StatisticalService() {}

	public static StatisticalService getInstance() {
		// Created on the first call and kept in the static field, so every later call returns that
		// same object.
		if (service == null) {
			service = new StatisticalService();
		}
		return service;
	}

	/** No broadcast drives the statistics; the lifecycle callback does. */
	@Override
	public void registerAllBroadcast() {
	}

	@Override
	public void unregisterAllBroadcast() {
	}

	public static class UmengRegisterActivityLifecycleCallBack implements Application.ActivityLifecycleCallbacks {

		/**
		 * The context argument is not used or kept.
		 */
		public UmengRegisterActivityLifecycleCallBack(Context context) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Once the application registers this callback, every activity's resume reaches the
			// agent here, as its pause does below, without code in the activity itself.
			MobclickAgent.onResume(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Pairs with onActivityResumed for the same activity, so each resume is followed by a
			// pause report when the activity leaves the foreground.
			MobclickAgent.onPause(activity);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
