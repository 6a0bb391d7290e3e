package com.dramenia.pigeon.utils;

import com.dramenia.pigeon.models.Contact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact o1, Contact o2) {
		// "@" is placed before everything and "#" after everything. Other keys use plain String
		// comparison, and equal keys compare equal.
		if (o1.getPinyin().equals(o2.getPinyin())) {
			return 0;
		} else if (o1.getPinyin().equals("@") || o2.getPinyin().equals("#")) {
			return -1;
		} else if (o1.getPinyin().equals("#") || o2.getPinyin().equals("@")) {
			return 1;
		} else {
			return o1.getPinyin().compareTo(o2.getPinyin());
		}
	}
	
}
