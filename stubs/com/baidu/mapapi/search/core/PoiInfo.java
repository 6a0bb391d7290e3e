// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.PoiInfo, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** A place found by a search. */
public class PoiInfo {
	public String name;
	public String city;
	public String address;
	public LatLng location;
}
