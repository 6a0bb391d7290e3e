package com.dramenia.pigeon.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * 用于解析JSON的工具类
 * Made as an anonymous subclass ({}), so that getType() knows T.
 */
public abstract class JSONUtils<T> extends TypeToken<T>{
	/**
	 * A single Gson instance with default settings serves both directions for this object.
	 */
	private Gson gson = new GsonBuilder().create();
	private T param;
	private String json;

	/**
	 * 调用此构造方法传入obj 用来生成JSON 比如 String json = new JSONUtils<List<Clazz>>(list){}.ObjectToJSONString();
	 * @param param 要生成JSON的对象
	 */
	public JSONUtils(T param) {
		this.param = param;
	}

	/**
	 * 调用此构造方法传入json 用来生成list或大json中的对象 比如
	 * List<Clazz> clazz = new JSONUtils<List<Clazz>>(json){}.JSONStringToObject();
	 * @param json 要解析的JSON字符串
	 */
	public JSONUtils(String json) {
		this.json = json;
	}

	/**
	 * 调用此方法来生成list或大json中的对象
	 * List<Clazz> clazz = new JSONUtils<List<Clazz>>(json){}.JSONStringToObject();
	 * @return 解析出的对象，json为null时返回null
	 */
	@SuppressWarnings("unchecked")
	public T JSONStringToObject() {
		// A null json string returns null without calling Gson. The target type comes from
		// getType() inherited from TypeToken, so the type argument given at creation decides what
		// is parsed.
		if (json != null)
			return (T) gson.fromJson(json, getType());
		return null;
	}

	public String ObjectToJSONString() {
		// Serializes whatever param was passed to the object constructor.
		return gson.toJson(param);
	}

}
