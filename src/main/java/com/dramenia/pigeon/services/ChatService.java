/*
 * Singleton that bridges local app broadcasts to the chat service and to the chat SDK helper.
 * registerAllBroadcast subscribes four receivers to local create, login, sign-up and logout
 * actions. Each receiver rewrites the incoming intent's action to a matching chat action, pins the
 * intent to this app's package and starts a service with it, so the original extras travel along.
 * The IIntentService callbacks forward directly to the shared helper. registerAllBroadcast and
 * unregisterAllBroadcast should be called on the same instance, because the receiver objects are
 * instance fields.
 */
package com.dramenia.pigeon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.chat.EMChat;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.chat.PigeonHXSDKHelper;
import com.dramenia.pigeon.utils.IAllBroadcast;
import com.dramenia.pigeon.utils.IIntentService;

/**
 * 信道工厂
 * 
 */
public class ChatService implements IAllBroadcast, IIntentService{

	/**
	 * Created lazily by getInstance, which is synchronized so that two threads cannot build
	 * separate instances.
	 */
	private static ChatService mChatService;
	/**
	 * Static, so one helper is shared by every ChatService instance.
	 */
	private static PigeonHXSDKHelper hxSDKHelper = new PigeonHXSDKHelper();
	/**
	 * The application context is held so that receivers can be registered and the package name
	 * read without an Activity.
	 */
	private Context appContext = PigeonApplication.getInstance();
	private InitializeReceiver initializeReceiver = new InitializeReceiver();
	private LoginReceiver loginReceiver = new LoginReceiver();
	private SignUpReceiver signUpReceiver = new SignUpReceiver();
	private LogoutReceiver logoutReceiver = new LogoutReceiver();

	public static synchronized ChatService getInstance(){
		if(mChatService == null){
			mChatService = new ChatService();
		}
		return mChatService;
	}
	
	/**
	 * 给Application注册信道工厂
	 */
	public void registerAllBroadcast(){
		IntentFilter intentFilter_USER_LOGIN = new IntentFilter("com.dramenia.pigeon.app.login");
		IntentFilter intentFilter_USER_SIGNUP = new IntentFilter("com.dramenia.pigeon.app.sign");
		IntentFilter intentFilter_USER_LOGOUT = new IntentFilter("com.dramenia.pigeon.app.logout");
		IntentFilter IntentFilter_APP_ONCREATE = new IntentFilter("com.dramenia.pigeon.app.create");
		
		LocalBroadcastManager.getInstance(appContext).registerReceiver(loginReceiver, intentFilter_USER_LOGIN);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(signUpReceiver, intentFilter_USER_SIGNUP);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(initializeReceiver, IntentFilter_APP_ONCREATE);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(logoutReceiver, intentFilter_USER_LOGOUT);
	}
	
	/**
	 * 解绑定Application注册信道工厂
	 */
	public void unregisterAllBroadcast(){
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(loginReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(signUpReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(initializeReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(logoutReceiver);
	}
	
	/**
	 *  监听广播初始化接收回调
	 */
	private class InitializeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Setting the package makes the service intent explicit to this app, so startService
			// does not resolve to another app's service with the same action.
			intent.setPackage(appContext.getPackageName());
			intent.setAction("com.dramenia.pigeon.chat.initialize");
			context.startService(intent);
		}
	}
	
	/**
	 * 监听广播退出接收回调
	 */
	private class LogoutReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.setAction("com.dramenia.pigeon.chat.logout");
			intent.setPackage(appContext.getPackageName());
			context.startService(intent);
		}
	}

	/**
	 * 监听广播登陆接收回调
	 */
	private class LoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.setPackage(appContext.getPackageName());
			intent.setAction("com.dramenia.pigeon.chat.login");
			context.startService(intent);
		}
	}
	
	/**
	 * 监听广播注册接收回调
	 */
	private class SignUpReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.setPackage(appContext.getPackageName());
			intent.setAction("com.dramenia.pigeon.chat.sign");
			context.startService(intent);
		}
	}
	
	@Override
	public void onLogout() {
		// Skips the SDK logout when the helper already reports being logged out, so a second
		// logout does not call it again.
		if(!hxSDKHelper.isLogout()){
			hxSDKHelper.logout();
		}
	}
	
	@Override
	public void onInit() {
		// Turns off the SDK's automatic login before the helper initialises it.
		EMChat.getInstance().setAutoLogin(false);
		hxSDKHelper.onInit(appContext);
	}
	
	@Override
	public void onLogin(String userName, String password) {
		hxSDKHelper.login(userName,password);
	}
	
	@Override
	public void onSignUp(String userName, String password) {
		hxSDKHelper.signUp(userName,password);
	}

}
