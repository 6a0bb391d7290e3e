// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.geocode.GeoCoder, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PlaceList.Place;

/**
 * Geocoding over PlaceList; results are delivered on the main thread.
 */
public class GeoCoder {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** The first place in the city whose address or name matches the address. */
	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult result = new GeoCodeResult();
		result.error = GeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
		for (Place place : PlaceList.PLACES) {
			if (PlaceList.matches(place.city, option.city)
					&& (PlaceList.matches(place.address, option.address) || PlaceList.matches(place.name, option.address))) {
				result.error = GeoCodeResult.ERRORNO.NO_ERROR;
				result.location = new LatLng(place.latitude, place.longitude);
				result.address = place.address;
				break;
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	/**
	 * The address, province, city and district of the nearest place, and the places of that city
	 * nearest first.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		LatLng point = option.location;
		result.location = point;
		Place nearest = null;
		for (Place place : PlaceList.byDistance(point.latitude, point.longitude)) {
			if (nearest == null) {
				nearest = place;
				result.address = place.address;
				result.addressDetail.province = place.province;
				result.addressDetail.city = place.city;
				result.addressDetail.district = place.district;
			}
			if (place.city.equals(nearest.city)) {
				result.poiList.add(place.toPoiInfo());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
