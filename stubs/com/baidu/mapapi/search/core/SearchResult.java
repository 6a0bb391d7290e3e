// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.SearchResult, replacing the SDK that no registry serves.
package com.baidu.mapapi.search.core;

/** Base of search results: error is NO_ERROR, or RESULT_NOT_FOUND when nothing matched. */
public class SearchResult {
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
