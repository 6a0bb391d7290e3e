// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.geocode.GeoCodeResult, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/** City + address turned into a point (null with RESULT_NOT_FOUND). */
public class GeoCodeResult extends SearchResult {
	LatLng location;
	String address;

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}
}
