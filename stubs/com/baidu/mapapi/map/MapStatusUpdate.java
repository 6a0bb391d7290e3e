// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A camera change: a whole new status, or a new centre. */
public class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;

	MapStatusUpdate(MapStatus status, LatLng target) {
		this.status = status;
		this.target = target;
	}

	MapStatus applyTo(MapStatus current) {
		return status != null ? status : new MapStatus(target, current.zoom, current.rotate, current.overlook);
	}
}
