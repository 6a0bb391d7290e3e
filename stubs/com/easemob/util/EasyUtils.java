// Stand-in for the Easemob chat SDK's com.easemob.util.EasyUtils, replacing the SDK that no registry serves.
package com.easemob.util;

import android.app.ActivityManager;
import android.content.Context;

public class EasyUtils {
	/** True when this app's process is the foreground one (a screen of it is showing). */
	public static boolean isAppRunningForeground(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
