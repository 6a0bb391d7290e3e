// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiResult, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/** The places found; empty with RESULT_NOT_FOUND. */
public class PoiResult extends SearchResult {
	List<PoiInfo> allPoi = new ArrayList<PoiInfo>();

	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}
}
