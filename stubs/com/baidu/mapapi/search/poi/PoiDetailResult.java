// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiDetailResult, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/** Details of one place (the app reads it; the stand-in's searches never produce one). */
public class PoiDetailResult extends SearchResult {
	String name;
	String address;
	LatLng location;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLocation() {
		return location;
	}
}
