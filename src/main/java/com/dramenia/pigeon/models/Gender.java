/*
 * Fixed set of genders, codes 1 and 2 with Chinese labels, built once in a static block into two
 * lookup maps and a list. all returns the shared list itself, so changes a caller makes are seen
 * everywhere. boy and girl build a new instance on each call, so there can be several instances
 * for the same code.
 */
package com.dramenia.pigeon.models;

import java.util.ArrayList;
import java.util.HashMap;

public class Gender extends Model {
	
	private Integer id;
	private String text;
	
	private static HashMap<Integer,String> codeToTextMap = new HashMap<Integer,String>();
	private static HashMap<String,Integer> textToCodeMap = new HashMap<String,Integer>();
	private static ArrayList<Gender> gendersList = new ArrayList<Gender>();

	static {
		Gender.pair(1, "男");
		Gender.pair(2, "女");
	}
	
	private static void pair(Integer code, String text){
		Gender.codeToTextMap.put(code, text);
		Gender.textToCodeMap.put(text, code);
		Gender.gendersList.add(new Gender(code, text));
	}
	
	public static ArrayList<Gender> all(){
		return gendersList;
	}
	
	public static Gender boy(){
		final String text = codeToTextMap.get(1);
		return new Gender(1,text);
	}
	
	public static Gender girl(){
		final String text = codeToTextMap.get(2);
		return new Gender(2,text);
	}

	public Integer getId() {
		return id;
	}
	
	public String getText(){
		return text;
	}
	
	private Gender(Integer id, String text){
		this.id = id;
		this.text = text;
	}

	@Override
    public String toString() {
	    return super.toString();
    }
	
}
