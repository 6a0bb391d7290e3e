/*
 * Reports whether the device has a connected mobile or Wi-Fi network, using the system
 * ConnectivityManager. Callers pass WIFI, MOBILE, both or nothing; passing nothing or both checks
 * mobile first, then Wi-Fi.
 */
package com.dramenia.pigeon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * 网络联接管理器
 */
public class ConnectManager {

	/**
	 * These fields are public and not final, so they can be reassigned at runtime; isNetworkOnline
	 * compares against whatever values they hold at the time.
	 */
	public static int WIFI = 1;
	public static int MOBILE = 2;

	/**
	 * 联接判断
	 * 
	 * @param context
	 * @param connType
	 * @return
	 */
	public static boolean isNetworkOnline(Context context, Integer... connType) {
		ArrayList<Integer> _chkType = new ArrayList<Integer>();

		boolean status = false;
		for (Integer _val : connType) {
			_chkType.add(_val);
		}

		try {
			ConnectivityManager cm = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			// Any other mix, such as a single code 3 or a list of three codes, matches no branch
			// and returns false.
			if (_chkType.size() == 0 || _chkType.contains(WIFI)
					&& _chkType.contains(MOBILE)) {
				// 如果没有任何一网络参数,默认检查全部网络

				NetworkInfo netInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				} else {
					netInfo = cm
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (netInfo != null
							&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
						status = true;
					}
				}

			} else if (_chkType.size() == 1 && _chkType.contains(WIFI)) {
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				} else {
					status = false;
				}
			} else if (_chkType.size() == 1 && _chkType.contains(MOBILE)) {
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				} else {
					status = false;
				}
			}
		} catch (Exception e) {
			// Any exception is printed, and the method returns status as it stood, which is false
			// unless it was set before the failure.
			e.printStackTrace();
		}
		return status;
	}
}
