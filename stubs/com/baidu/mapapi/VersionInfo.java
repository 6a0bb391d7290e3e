// Stand-in for the Baidu map SDK's com.baidu.mapapi.VersionInfo, replacing the SDK that no registry serves.
package com.baidu.mapapi;

public class VersionInfo {
	public static String getApiVersion() {
		// A fixed text, unlike the SDK, which returns its version number.
		return "stand-in";
	}
}
