// Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer, replacing the SDK that no registry serves.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/** Nothing to set up: the stand-in map, search and location need no key, engine or network. */
	public static void initialize(Context context) {
	}
}
