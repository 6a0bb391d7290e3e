/*
 * Wraps the class-related REST endpoints under AppConfig.url. It covers searches and listings by
 * school, teacher, kid, parent or all classes, joining a teacher or kid to a class, and creating,
 * renaming and deleting classes. Each method builds a Request as an empty anonymous subclass,
 * which keeps its generic type readable at runtime, sends it and returns getData. List lookups
 * never return null, because a null body becomes an empty list, while single-object calls pass
 * null through. No method catches Exception, so request failures reach the caller.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassService {

	/**
	 * The URL holds ${school} and ${name} placeholders whose keys match the map entries; the
	 * school id is turned into a string by concatenating it with an empty string.
	 */
	public List<Clazz> searchByName(School school, String name) throws Exception {
		LogDog.i(name);
		Map<String, String> values = new HashMap<String, String>();
		values.put("name", name);
		values.put("school", "" + school.getId());
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/schools/${school}/classes/search?name=${name}")
		.send(values) //
		.getData();
		// An empty list stands in for a null body so that callers can iterate without a null
		// check; the same rule holds in every list lookup below.
		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}
		return classes;
	}

	public List<Clazz> findClassBySchool(School school) throws Exception {
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/schools/" + school.getId() + "/classes") //
		.send() //
		.getData();

		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}

		return classes;
	}

	/**
	 * @throws Exception
	 *             查找老师班级
	 */
	public List<Clazz> findClassByTeacher() throws Exception {
		// The me segment leaves it to the server to pick the teacher, unlike the overload below,
		// which names one by id.
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/teachers/me/classes") // ==老师被关联的班级
				.send() //
				.getData();

		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}

		return classes;
	}

	/**
	 * @throws Exception
	 *             查找老师班级
	 */
	public List<Clazz> findClassByTeacher(Teacher teacher) throws Exception {
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/teachers/" + teacher.getId() + "/classes") // ==老师被关联的班级
				.send() //
				.getData();

		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}

		return classes;
	}

	/**
	 * @param kidId
	 *            查找宝宝班级
	 * @throws Exception
	 */
	public List<Clazz> findClassByKid(int kidId) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("kid", "" + kidId);
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/kids/${kid}/classes") // ==该宝宝被关联的班级
				.send(values) //
				.getData();
		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}
		return classes;
	}

	public List<Clazz> findClassByParent() throws Exception {
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/parents/me/classes") // ==该家长被关联的班级
				.send() //
				.getData();
		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}
		return classes;
	}

	/**
	 * 查询全部班级
	 * 
	 * @throws Exception
	 */
	public List<Clazz> findClass() throws Exception {
		List<Clazz> classes = new Request<List<Clazz>>() { } //
		.GET(AppConfig.url + "/classes") //
				.send() //
				.getData();
		if (classes == null) {
			classes = new ArrayList<Clazz>();
		}
		return classes;
	}

	public Teacher joinClass(Clazz clazz, Teacher teacher) throws Exception {
		return new Request<Teacher>() { } //
		.POST(AppConfig.url + "/classes/" + clazz.getId() + "/teachers") //
		.send(teacher) //
		.getData();
	}

	/**
	 * 加入班级的conctroller
	 * 
	 * @throws Exception
	 */
	public Kid joinClass(Clazz clazz, Kid kid) throws Exception {
		return new Request<Kid>() { } //
		.POST(AppConfig.url + "/classes/" + clazz.getId() + "/kids") //
		.send(kid) //
		.getData();
	}

	/**
	 * @param school
	 * @param clazz
	 * @return 新增的班级
	 * @throws Exception
	 */
	@Deprecated
	public Clazz createClass(School school, Clazz clazz) throws Exception {
		// Older route that nests the class under a school; createClass(Clazz) posts to /classes
		// without one.
		return new Request<Clazz>() { } //
		.POST(AppConfig.url + "/schools/" + school.getId() + "/classes") //
		.params(clazz) //
		.send() //
		.getData();
	}

	/**
	 * 新增班级
	 * 
	 * @param clazz
	 * @throws Exception
	 */
	public Clazz createClass(Clazz clazz) throws Exception {
		return new Request<Clazz>() { } //
		.POST(AppConfig.url + "/classes") //
		.params(clazz) //
		.send() //
		.getData();
	}

	public Clazz putClass(Clazz clazz) throws Exception {

		// Only name and size go into the body, so other fields of clazz are not sent by this
		// update.
		Map<String, String> values = new HashMap<String, String>();
		values.put("name", clazz.getName());
		values.put("size", "" + clazz.getSize());
		return new Request<Clazz>() { } //
		.PUT(AppConfig.url + "/classes/" + clazz.getId()) //
		.send(values) //
		.getData();
	}

	public boolean delete(Integer id) throws Exception {
		new Request<Clazz>() { } //
		.DELETE(AppConfig.url + "/classes/" + id) //
		.send();
		// Returns true whenever send completes; a failed delete shows only as an exception.
		return true;
	}

}
