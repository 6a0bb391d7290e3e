/*
 * Looks up the people linked to a class or to the current user over REST: the kids, parents and
 * teachers of a class, the teachers of the current parent and the parents of the current teacher.
 * Each call sends a typed Request, logs the result in all but the last method, and replaces a null
 * result with an empty list, so callers always get a list.
 */
package com.dramenia.pigeon.services;

import android.util.Log;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactService {

	/**
	 * 根据班级Id查询子女信息
	 * 
	 * @param classId
	 * @throws Exception
	 */
	public List<Kid> findKidByClass(final Integer classId) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// classId.toString() throws on a null id, while findParentByClass concatenates the id and
		// would send the text null instead.
		values.put("classId", classId.toString());
		List<Kid> kids = new Request<List<Kid>>() { } //
		.GET(AppConfig.url + "/classes/${classId}/kids") //
		.send(values) //
		.getData();
		// Logged before the null check, so a missing body prints as null rather than as an empty
		// list.
		Log.i("dd", "宝宝:" + kids);
		if (kids == null) {
			kids = new ArrayList<Kid>();
		}
		return kids;
	}

	/**
	 * @param classId
	 * @return 根据班级id查询家长
	 * @throws Exception
	 */
	public List<Parent> findParentByClass(final Integer classId) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("classId", "" + classId);
		List<Parent> parents = new Request<List<Parent>>() { } //
		.GET(AppConfig.url + "/classes/${classId}/parents") //
		.send(values) //
		.getData();
		Log.i("dd", "家长:" + parents);
		if (parents == null) {
			parents = new ArrayList<Parent>();
		}
		return parents;
	}

	/**
	 * @param classId
	 * @return 根据班级id查询老师
	 * @throws Exception
	 */
	public List<Teacher> findTeacherByClass(final Integer classId) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("classId", classId.toString());
		List<Teacher> teachers = new Request<List<Teacher>>() { } //
		.GET(AppConfig.url + "/classes/${classId}/teachers") //
		.send(values) //
		.getData();
		LogDog.i(teachers);
		if (teachers == null) {
			teachers = new ArrayList<Teacher>();
		}
		return teachers;
	}
	
	/**
	 * @return 查询当前家长的老师
	 * @throws Exception
	 */
	public List<Teacher> findTeacherByParent() throws Exception {
		// No id is sent; the me segment leaves the choice of parent to the server.
		List<Teacher> teachers = new Request<List<Teacher>>() { } //
		.GET(AppConfig.url + "/parents/me/teachers") //
		.send() //
		.getData();
		Log.i("dd", "找老师:" + teachers);
		if (teachers == null) {
			teachers = new ArrayList<Teacher>();
		}
		return teachers;
	}

	/**
	 * @return 查询当前老师的家长
	 * @throws Exception
	 */
	public List<Parent> findParentByTeacher() throws Exception {
		List<Parent> parents = new Request<List<Parent>>() { } //
		.GET(AppConfig.url + "/teachers/me/parents") //
		.send() //
		.getData();
		if (parents == null) {
			parents = new ArrayList<Parent>();
		}
		return parents;
	}
}
