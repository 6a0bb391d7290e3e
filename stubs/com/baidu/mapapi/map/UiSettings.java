// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.UiSettings, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

/** Which map gestures and controls are on; recorded (the stand-in map draws no gestures). */
public class UiSettings {
	boolean zoomGestures = true, scrollGestures = true, rotateGestures = true, overlookingGestures = true, compass = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}
}
