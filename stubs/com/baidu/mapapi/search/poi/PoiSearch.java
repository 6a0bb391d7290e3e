// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiSearch, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PlaceList.Place;

import java.util.List;

/**
 * Keyword search over PlaceList (the keyword in a place's name or address), in a city or within a
 * radius; results are delivered on the main thread.
 */
public class PoiSearch {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Answered at once from the fixed PlaceList instead of the search service; the result is
	 * posted to the main thread and reaches only a listener still set then, so destroy silences
	 * pending results.
	 */
	public boolean searchInCity(PoiCitySearchOption option) {
		PoiResult result = new PoiResult();
		for (Place place : PlaceList.PLACES) {
			if (PlaceList.matches(place.city, option.city) && hasKeyword(place, option.keyword)) {
				result.allPoi.add(place.toPoiInfo());
			}
		}
		deliver(result);
		return true;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		PoiResult result = new PoiResult();
		double latitude = option.location.latitude;
		double longitude = option.location.longitude;
		List<Place> places = option.sortType == PoiSortType.distance_from_near_to_far
				? PlaceList.byDistance(latitude, longitude) : PlaceList.PLACES;
		for (Place place : places) {
			if (PlaceList.distance(latitude, longitude, place.latitude, place.longitude) <= option.radius
					&& hasKeyword(place, option.keyword)) {
				result.allPoi.add(place.toPoiInfo());
			}
		}
		deliver(result);
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static boolean hasKeyword(Place place, String keyword) {
		return PlaceList.matches(place.name, keyword) || PlaceList.matches(place.address, keyword);
	}

	private void deliver(final PoiResult result) {
		if (result.allPoi.isEmpty()) {
			result.error = PoiResult.ERRORNO.RESULT_NOT_FOUND;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}
}
