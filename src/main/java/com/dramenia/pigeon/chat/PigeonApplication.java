/*
 * Application subclass that keeps a static instance, a static main-thread Handler, a static map of
 * contact status flags and an optional Navigator. At startup it configures the environment, has
 * each background service register its broadcasts, sends a local app-created broadcast and
 * registers activity lifecycle callbacks for statistics.
 */
package com.dramenia.pigeon.chat;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.navigators.Navigator;
import com.dramenia.pigeon.services.ChatService;
import com.dramenia.pigeon.services.MapService;
import com.dramenia.pigeon.services.NotificationService;
import com.dramenia.pigeon.services.StatisticalService;
import com.dramenia.pigeon.services.UpdateService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.HashMap;
import java.util.Map;

public class PigeonApplication extends Application {
	private static PigeonApplication instance;

	/**
	 * Created at class load with no Looper argument, so it binds to the looper of the thread that
	 * first loads this class.
	 */
	private static Handler mainHandler = new Handler();

	public static Map<String, Boolean> contactsStatus = new HashMap<String, Boolean>();

	public String test = "123";

	private Navigator navigator = null;

	@Override
	public void onCreate() {
		super.onCreate();
		LogDog.i("oncreate");
		// Assigned before the services start, so code they run can already reach getInstance().
		instance = this;
		registerApplicationBroadcast();
	}

	public static PigeonApplication getInstance() {
		return instance;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogDog.i("内存不足");
	}

	@Override
	public void onTrimMemory(int level) {
		LogDog.i("内存不足" + level);
		super.onTrimMemory(level);
	}

	public Navigator getNavigator() {
		return navigator;
	}

	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	public void clearNavigator() {
		setNavigator(null);
	}

	public void registerApplicationBroadcast() {
		// The environment is configured first, ahead of any service registration.
		AppConfig.initEnvironment(this);
		// 在这里注册各类后台服务全局广播
		ChatService.getInstance().registerAllBroadcast();
		NotificationService.getInstance().registerAllBroadcast();
		// UpdateService is given the context before its broadcasts are registered.
		UpdateService.getInstance().init(this);
		UpdateService.getInstance().registerAllBroadcast();
		StatisticalService.getInstance().registerAllBroadcast();
		MapService.getInstance().registerAllBroadcast();

		// Sent after all registrations above, so receivers they registered can get the app-created
		// event.
		Intent intent = new Intent();
		intent.setAction("com.dramenia.pigeon.app.create");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		registerActivityLifecycleCallbacks(new StatisticalService.UmengRegisterActivityLifecycleCallBack(this));
	}
}
