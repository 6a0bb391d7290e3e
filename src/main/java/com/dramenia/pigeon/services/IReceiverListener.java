/*
 * Callback contract for handling the init, sign-up, login, logout and teardown intents; each
 * callback is given the receiving Context and the Intent that triggered it.
 */
package com.dramenia.pigeon.services;

import android.content.Context;
import android.content.Intent;

public interface IReceiverListener {

	/**
	 * 初始化消息
	 */
	public void onInit(Context context,Intent intent);
	
	/**
	 * 发送用户注册广播消息
	 */
	public void onSignUp(Context context,Intent intent);
	
	/**
	 * 发送登录广播消息
	 */
	public void onLogin(Context context,Intent intent);
	
	/**
	 * 用户退出登录
	 */
	public void onRemove(Context context,Intent intent);
	
	/**
	 * service被取消，销毁释放相关资源和对象
	 */
	public void onFinish(Context context,Intent intent);
	
}
