// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

/** A marker image (the app passes none: null means the default marker). */
public class BitmapDescriptor {
}
