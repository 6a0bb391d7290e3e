/*
 * Wraps the kid endpoints: updating a kid, submitting and confirming requests to link a kid to a
 * class, listing the kids who have or have not read a post, and removing a kid from a class. Each
 * call sends a typed Request and returns its data; the read and unread lists come back as null
 * when the server sends none.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Post;

import java.util.HashMap;
import java.util.List;

public class KidService {

	public Kid update(Kid kid) throws Exception {
		return new Request<Kid>() { } //
		.PUT(AppConfig.url + "/kids/" + kid.getId()) //
		.send(kid) //
		.getData();
	}

	/**
	 * Builds the KidRequest from its parts and posts it to the same endpoint as the overload that
	 * takes a ready-made request.
	 */
	@Deprecated
	public KidRequest submitRequest(Clazz clazz, Kid kid, Parent requestedBy) throws Exception {
		KidRequest kidRequest = new KidRequest();
		kidRequest.setClazz(clazz);
		kidRequest.setKid(kid);
		kidRequest.setRequestedBy(requestedBy);
		kidRequest = new Request<KidRequest>() { } //
		.POST(AppConfig.url + "/kids/requests") //
				.send(kidRequest) //
				.getData();

		return kidRequest;
	}
	
	public KidRequest submitRequest(KidRequest kidRequest) throws Exception {
		kidRequest = new Request<KidRequest>() { } //
		.POST(AppConfig.url + "/kids/requests") //
				.send(kidRequest) //
				.getData();
		return kidRequest;
	}

	public KidRequest confirm(KidRequest kidRequest) throws Exception {
		// Confirmation is sent as a DELETE on the requests path, with the request object as its
		// body.
		kidRequest = new Request<KidRequest>() { } //
		.DELETE(AppConfig.url + "/kids/requests") //
		.send(kidRequest) //
		.getData();
		return kidRequest;
	}

	public List<Kid> findUnreadPost(Post post) throws Exception {
		String url = AppConfig.url + "/posts/${id}/kids/unread";
		// The map holds the post id under id to match the ${id} placeholder in the URL.
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		hashMap.put("id", post.getId());
		List<Kid> kids = new Request<List<Kid>>() { } //
		.GET(url) //
		.send(hashMap) //
		.getData();
		if (kids == null) {
			kids = null;
		}
		return kids;
	}

	public List<Kid> findReadPost(Post post) throws Exception {
		String url = AppConfig.url + "/posts/${id}/kids/read";
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		hashMap.put("id", post.getId());
		List<Kid> kids = new Request<List<Kid>>() { } //
		.GET(url) //
		.send(hashMap) //
		.getData();

		if (kids == null) {
			kids = null;
		}

		return kids;
	}

	public boolean delete(Integer classId, Integer kidsId) throws Exception {
		new Request<Kid>() { } //
		.DELETE(AppConfig.url + "/classes/" + classId + "/kids/" + kidsId) //
		.send();
		return true;
	}

}
