// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A plain View holding its BaiduMap; touches go to the map's touch listener. It draws no tiles. */
public class MapView extends View {
	private final BaiduMap map = new BaiduMap();
	private boolean scaleControl = true;
	private boolean zoomControls = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * These flags are only recorded; the real view shows or hides the controls.
	 */
	public void showScaleControl(boolean show) {
		scaleControl = show;
	}

	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	/** The real view releases its map here; this one draws nothing and holds nothing to release. */
	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		map.onTouch(event);
		return true;
	}
}
