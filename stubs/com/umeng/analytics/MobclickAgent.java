// Stand-in for Umeng's analytics SDK com.umeng.analytics.MobclickAgent, replacing the SDK that no registry serves.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Page events are kept here instead of being reported: "onResume:<class name>" / "onPause:<class name>". */
public class MobclickAgent {
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
		// Umeng's SDK reports each page session to its servers; this stub only records the event.
		events.add("onResume:" + context.getClass().getName());
	}

	public static void onPause(Context context) {
		events.add("onPause:" + context.getClass().getName());
	}
}
