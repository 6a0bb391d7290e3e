// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MyLocationConfiguration, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

/** How the my-location layer is drawn. */
public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
