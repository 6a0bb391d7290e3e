// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap, replacing the SDK that no registry serves.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

/**
 * The map controller: keeps the camera status and the my-location layer. animateMapStatus moves
 * the camera and then, on the main thread, tells the status-change listener (start, change,
 * finish), as the end of an animation would.
 */
public class BaiduMap {
	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	/** Starts centred on 北京市东城区 at city zoom. */
	private MapStatus status = new MapStatus(new LatLng(39.915119, 116.403963), 12, 0, 0);
	private MyLocationConfiguration myLocationConfiguration;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMapTouchListener touchListener;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap() {
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		final MapStatus from = status;
		final MapStatus to = update.applyTo(from);
		// The camera jumps at once, unlike the SDK, which animates it over time.
		status = to;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (statusChangeListener != null) {
					statusChangeListener.onMapStatusChangeStart(from);
					statusChangeListener.onMapStatusChange(to);
					statusChangeListener.onMapStatusChangeFinish(to);
				}
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	/**
	 * Only stored and nothing is drawn, unlike the SDK's my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		touchListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	void onTouch(MotionEvent event) {
		if (touchListener != null) {
			touchListener.onTouch(event);
		}
	}
}
