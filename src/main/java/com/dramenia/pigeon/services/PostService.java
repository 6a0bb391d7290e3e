/*
 * Fetches posts page by page through Request and keeps every fetched page in one growing list.
 * find, teacherPostFind and classPostFind clear that list and load a first page from a URL
 * template filled with the offset and limit. The private find stores the href, previous and next
 * links from the reply's meta and appends the page. findPrevious, findNext and loadMore then
 * follow those links, so until a first page has been loaded they return null. send and delete
 * write single posts, and delete also keeps the local list and count in step.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostService {

    private List<Post> posts = new ArrayList<>();

    private String href;
    /**
     * Page links from the last reply's meta, each a path and query that gets appended to
     * AppConfig.url; a link the reply leaves out becomes null.
     */
    private String previous;
    private String next;
    private Integer offset = 0;
    private Integer limit = 10;
    /**
     * Equals posts.size() after each fetch and delete, and loadMore sends it as the offset.
     */
    private Integer offsetNumber = 0;

    public List<Post> getPosts() {
        return posts;
    }

    public Integer getOffset() {
        return offset;
    }

    public PostService setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public PostService setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public String getPrevious() {
        return previous;
    }

    public String getNext() {
        return next;
    }

    private List<Post> find(String url) throws Exception {
        return find(url, null);
    }

    /**
     * With a hashMap, Request fills the ${...} placeholders in url from its keys. Each call
     * overwrites all three links and appends the page to posts, but returns only the new page.
     */
    private List<Post> find(String url, HashMap<String, Object> hashMap) throws Exception {
        Request<List<Post>> request = new Request<List<Post>>() {};
        Request.Result<List<Post>> result = request.GET(url).send(hashMap);
        Map<String, Object> meta = result.getMeta();
        this.href = (String) meta.get("href");
        this.previous = (String) meta.get("previous");
        this.next = (String) meta.get("next");
        this.posts.addAll(result.getData());
        offsetNumber = posts.size();
        LogDog.i(next + offsetNumber);
        return result.getData();
    }

    public List<Post> find() throws Exception {
        // Clearing here restarts the accumulated list, so offsetNumber becomes the size of this
        // first page.
        if (posts != null || posts.isEmpty()) {
            posts.clear();
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("offset", getOffset());
        hashMap.put("limit", getLimit());
        hashMap.put("previous", getPrevious());
        hashMap.put("next", getNext());
        return find(AppConfig.url + "/posts?offset=${offset}&limit=${limit}", hashMap);
    }

    public List<Post> teacherPostFind() throws Exception {
        if (posts != null || posts.isEmpty()) {
            posts.clear();
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("offset", getOffset());
        hashMap.put("limit", getLimit());
        hashMap.put("previous", getPrevious());
        hashMap.put("next", getNext());
        return find(AppConfig.url + "/teachers/me/posts?offset=${offset}&limit=${limit}", hashMap);
    }

    public List<Post> classPostFind(String id) throws Exception {
        if (posts != null || posts.isEmpty()) {
            posts.clear();
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("offset", getOffset());
        hashMap.put("limit", getLimit());
        hashMap.put("previous", getPrevious());
        hashMap.put("next", getNext());
        return find(AppConfig.url + "/classes/" + id + "/posts?offset=${offset}&limit=${limit}", hashMap);
    }

    /**
     * Returns null when the last reply had no such link; otherwise the page is appended rather
     * than replacing the list.
     */
    public List<Post> findPrevious() throws Exception {
        return this.previous == null ? null : find(AppConfig.url + this.previous);
    }

    public List<Post> findNext() throws Exception {
        return this.next == null ? null : find(AppConfig.url + this.next);
    }

    public List<Post> loadMore() throws Exception {
        if (next == null) {
            return null;
        }
        // Only the path of the next link is kept, and the query is rebuilt from what is held: with
        // next "/posts?offset=10&limit=10", 15 posts held and limit 10, the request goes to
        // AppConfig.url + "/posts?offset=15&limit=10".
        String baseUrl = next.split("\\?")[0];

        LogDog.i(AppConfig.url + baseUrl + "?offset=" + offsetNumber + "&limit=" + limit);

        return find(AppConfig.url + baseUrl + "?offset=" + offsetNumber + "&limit=" + limit);
    }

    public Post send(Post post) throws Exception {
        String url = AppConfig.url + "/posts";
        Request<Post> request = new Request<Post>() {
        };
        Post data = request.POST(url).send(post).getData();
        return data != null ? data : null;

    }

    /**
     * Deletes on the server, then drops the post from the local list by equals and lowers
     * offsetNumber to match, so with 20 held and one deleted the next loadMore starts at offset
     * 19; it returns true whenever the request doesn't throw.
     */
    public boolean delete(Post post) throws Exception {
        String url = AppConfig.url + "/posts/" + post.getId();
        Request<Post> request = new Request<Post>() {
        };
        request.DELETE(url).send();
        posts.remove(post);
        offsetNumber = posts.size();
        return true;
    }
}
