/*
 * Pages through a feed of PhotoFeed items. find requests the first page from the type, offset and
 * limit fields. Every fetch stores the server's previous and next links from the response meta,
 * and findPrevious and findNext follow those links. Calls on one instance share the links of the
 * last fetch.
 */
package com.dramenia.pigeon.services;

import android.util.Log;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.PhotoFeed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoFeedService {
    private String href;
    private String previous;
    private String next;
    private String type = "photos";
    private Integer offset = 0;
    private Integer limit = 10;

    public String getType() {
        return type;
    }

    public PhotoFeedService setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getOffset() {
        return offset;
    }

    public PhotoFeedService setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public PhotoFeedService setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }
    public String getPrevious() {
        return previous;
    }


    public String getNext() {
        return next;
    }

    @SuppressWarnings("unchecked")
    private List<PhotoFeed> find(String url) throws Exception {
        return find(url, null);
    }

    /**
     * Every fetch overwrites href, previous and next from meta, so the links always describe the
     * page returned last.
     */
    private List<PhotoFeed> find(String url, HashMap<String, Object> params) throws Exception {

        Request.Result<List<PhotoFeed>> result = new Request<List<PhotoFeed>>() {
        }.GET(url).send(params);


        Map<String, Object> meta = result.getMeta();
        this.href = (String) meta.get("href");
        this.previous = (String) meta.get("previous");
        this.next = (String) meta.get("next");
        Log.i("d", "photos=" + result.getData());
        return result.getData();
    }

    public List<PhotoFeed> find() throws Exception {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", getType());
        params.put("offset", getOffset());
        params.put("limit", getLimit());
        params.put("previous", getPrevious());
        params.put("next", getNext());

        // The ${type}, ${offset} and ${limit} placeholders share names with the params keys.
        // previous and next are sent too and stay null until a page has been fetched.
        String url = AppConfig.url + "/feeds/${type}?offset=${offset}&limit=${limit}";

        return  find(url, params);

    }

    public List<PhotoFeed> findPrevious() throws Exception {
        // Returns null when the last page carried no previous link, so null means no page rather
        // than an empty one. The link is a path appended to AppConfig.url.
        if (previous == null)
            return null;

        String url = AppConfig.url + previous;
        return find(url);
    }

    public List<PhotoFeed> findNext() throws Exception {
        if (next == null)
            return null;

        String url = AppConfig.url + next;
        return find(url);
    }
}
