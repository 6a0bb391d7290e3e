// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient, replacing the SDK that no registry serves.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PlaceList.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the set position PlaceList.FIX_LATITUDE/FIX_LONGITUDE (addressed by its nearest place)
 * to the listeners on the main thread: once right after start(), then every scanSpan ms until
 * stop().
 */
public class LocationClient {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			Place place = PlaceList.byDistance(PlaceList.FIX_LATITUDE, PlaceList.FIX_LONGITUDE).get(0);
			BDLocation location = new BDLocation(place.province, place.city, place.district, place.address,
					PlaceList.FIX_LATITUDE, PlaceList.FIX_LONGITUDE);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				mainHandler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Only scanSpan is acted on, unlike the SDK, which also uses the GPS choice.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			mainHandler.post(report);
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(report);
	}
}
