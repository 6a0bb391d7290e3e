/*
 * Fetches, creates, updates and deletes photos through the server API while keeping a running list
 * of fetched photos. The three load methods clear that list and request a first page. find appends
 * each page and saves the meta links, and loadMore, findNext and findPrevious continue from there.
 * create, update and findToken only call the server, while delete also removes the photo from the
 * held list.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.UploadToken;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo pager that also accumulates every fetched page in photos; loadMore continues after the
 * photos held.
 */
public class PhotoService {
    /**
     * Kept across calls and returned by getPhotos as the same list object, so the caller sees
     * pages appended later.
     */
    private List<Photo> photos = new ArrayList<>();
    private String href;
    private String previous;
    private String next;

    public List<Photo> getPhotos() {
        return photos;
    }

    private String type = "photos";
    private Integer limit = 10;
    private Integer offset = 0;

    public String getType() {
        return type;
    }

    public PhotoService setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getOffset() {
        return offset;
    }

    public PhotoService setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public PhotoService setLimit(Integer limit) {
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
    private List<Photo> find(String url) throws Exception {
        return find(url, null);
    }

    private List<Photo> find(String url, HashMap<String, Object> params) throws Exception {

        Request.Result<List<Photo>> result = new Request<List<Photo>>() {
        }.GET(url).send(params);

        Map<String, Object> meta = result.getMeta();
        this.href = (String) meta.get("href");
        this.previous = (String) meta.get("previous");
        this.next = (String) meta.get("next");
        // Because the append happens here, findNext and findPrevious also grow the held list, not
        // just loadMore.
        this.photos.addAll(result.getData());

        return result.getData();
    }

    public List<Photo> loadAllPhotos() throws Exception {
        // photos is never reassigned from its initial list, so this condition holds on every call
        // and each load starts from an empty list.
        if (photos != null || photos.isEmpty())
            photos.clear();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", getType());
        params.put("offset", getOffset());
        params.put("limit", getLimit());
        params.put("previous", getPrevious());
        params.put("next", getNext());

        // Unlike loadMyPhotos and loadPhotosByClass, the path is just the type, for example
        // /photos with the default type.
        String url = AppConfig.url + "/${type}?offset=${offset}&limit=${limit}";
        return find(url, params);
    }

    public List<Photo> loadMyPhotos() throws Exception {
        if (photos != null || photos.isEmpty())
            photos.clear();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", getType());
        params.put("offset", getOffset());
        params.put("limit", getLimit());
        params.put("previous", getPrevious());
        params.put("next", getNext());

        String url = AppConfig.url + "/teachers/me/${type}?offset=${offset}&limit=${limit}";
        return find(url, params);
    }

    /*
     * 通过班级查找我所选班级群的所有图片
     */
    public List<Photo> loadPhotosByClass(String classid) throws Exception {
        if (photos != null || photos.isEmpty())
            photos.clear();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", getType());
        params.put("offset", getOffset());
        params.put("limit", getLimit());
        params.put("previous", getPrevious());
        params.put("next", getNext());
        // Added under the same name as the ${classid} placeholder in the URL below.
        params.put("classid", classid);

        String url = AppConfig.url + "/classes/${classid}/${type}?offset=${offset}&limit=${limit}";

        return find(url, params);
    }

    /**
     * Rebuilds the next link with a local offset instead of the server's, so local create and
     * delete shifts are kept: the next page starts after every photo held so far.
     */
    public List<Photo> loadMore() throws Exception {
        if (next == null)
            return null;

        // Only the path before ? is kept, so any other query parameters in next are dropped. For
        // example, with next "/photos?offset=10&limit=10" and 9 photos held after one delete, the
        // request becomes "/photos?offset=9&limit=10".
        String url = AppConfig.url + next.split("\\?")[0] + "?offset=" + photos.size() + "&limit=" + limit;
        LogDog.i(next.split("\\?")[0] + "?offset=" + photos.size() + "&limit=" + limit);
        return find(url);
    }

    public List<Photo> findPrevious() throws Exception {
        if (previous == null)
            return null;

        String url = AppConfig.url + previous;
        return find(url);
    }

    /**
     * Follows the server's link unchanged, so unlike loadMore it ignores local create and delete
     * shifts.
     */
    public List<Photo> findNext() throws Exception {
        if (next == null)
            return null;

        String url = AppConfig.url + next;
        return find(url);
    }

    /**
     * 发布图片
     */
    public Photo create(Photo photo) throws Exception {
        // The classes sent are whatever ClassService.findClass returns at call time. The new photo
        // is not added to the held list.
        ClassService classService = new ClassService();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("url", photo.getImagerUrl());
        params.put("classes", classService.findClass());
        params.put("message", photo.getMessage());

        return new Request<Photo>() {
        }.POST(AppConfig.url + "/photos").send(params).getData();
    }

    /**
     * 更新图片信息
     */
    public Photo update(Photo photo) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", photo.getMessage());

        return new Request<Photo>() {
        }.PUT(AppConfig.url + "/photos/" + photo.getId()).send(params).getData();
    }

    /**
     * 删除图片
     */
    public Boolean delete(Integer id) throws Exception {

        // The server call runs first, so if it throws, the held list keeps the photo.
        new Request<Photo>() {
        }.DELETE(AppConfig.url + "/photos/" + id).send();
        // removeIf drops every held photo with this id, and equals compares boxed ids by value.
        photos.removeIf(photo -> id.equals(photo.getId()));
        return true;
    }

    public String findToken() throws Exception {

        // Requests an upload token and returns only its token string.
        UploadToken result = new Request<UploadToken>() {
        }.GET(AppConfig.url + "/photos/uploadTokenNew").send().getData();

        return result.getToken();
    }
}
