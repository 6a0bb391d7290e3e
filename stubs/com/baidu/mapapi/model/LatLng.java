// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng, replacing the SDK that no registry serves.
package com.baidu.mapapi.model;

/** A point in bd09ll coordinates. */
public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
