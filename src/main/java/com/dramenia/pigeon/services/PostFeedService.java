/*
 * Pages through the post feed. find requests the first page from the type, offset and limit
 * fields. Each response's meta replaces the stored previous and next links, and findPrevious and
 * findNext follow those links. read reports one post as read to the server. An instance keeps only
 * the links of its latest fetch.
 */
package com.dramenia.pigeon.services;

import android.util.Log;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.PostFeed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostFeedService {
    private String href;
    private String previous;
    private String next;
    private String type = "posts";
    private Integer offset = 0;
    private Integer limit = 10;

    public String getType() {
        return type;
    }

    public PostFeedService setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getOffset() {
        return offset;
    }

    public PostFeedService setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public PostFeedService setLimit(Integer limit) {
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
    private List<PostFeed> find(String url) throws Exception {
        return find(url, null);
    }

    private List<PostFeed> find(String url, HashMap<String, Object> params) throws Exception {

        Request.Result<List<PostFeed>> result = new Request<List<PostFeed>>() {
        }.GET(url).send(params);


        // meta supplies the links as paths; they are stored as strings and later appended to
        // AppConfig.url.
        Map<String, Object> meta = result.getMeta();
        this.href = (String) meta.get("href");
        this.previous = (String) meta.get("previous");
        this.next = (String) meta.get("next");
        Log.i("d", "posts=" + result.getData());
        return result.getData();
    }

    public List<PostFeed> find() throws Exception {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", getType());
        params.put("offset", getOffset());
        params.put("limit", getLimit());
        params.put("previous", getPrevious());
        params.put("next", getNext());

        // With the default fields, the type, offset and limit params are "posts", 0 and 10, each
        // keyed by its placeholder's name.
        String url = AppConfig.url + "/feeds/${type}?offset=${offset}&limit=${limit}";

        return  find(url, params);

    }

    public List<PostFeed> findPrevious() throws Exception {
        if (previous == null)
            return null;

        String url = AppConfig.url + previous;
        return find(url);
    }

    public List<PostFeed> findNext() throws Exception {
        // Returns null when there is no further page, so callers can tell the end of the feed
        // apart from an empty page.
        if (next == null)
            return null;

        String url = AppConfig.url + next;
        return find(url);
    }

    public void read(final PostFeed postFeed) throws Exception {
        // The whole PostFeed is sent as the request body, and the returned JSONObject is
        // discarded. Any exception from the request reaches the caller.
        new Request<JSONObject>(){}.POST(AppConfig.url + "/feeds/"+postFeed.getId()+"/read").send(postFeed).getData();
    }
}
