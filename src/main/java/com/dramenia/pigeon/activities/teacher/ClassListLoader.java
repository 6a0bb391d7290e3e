/*
 * Fetches classes from ClassService.findClassByTeacher off the UI thread for PreviewPostActivity.
 * A failed fetch is reported through the activity's catchException on its UI thread and replaced
 * by an empty list.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Context;

import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.ArrayList;
import java.util.List;

class ClassListLoader extends ModelLoader<List<Clazz>, String> {
	final PreviewPostActivity activity;
	ClassListLoader(PreviewPostActivity activity,Context context) {
		super(context);
		this.activity=activity;
	}
	
	@Override
	public List<Clazz> loadInBackground() {
		ClassService classService = new ClassService();
		List<Clazz> classes = null;
		try {
			classes = classService.findClassByTeacher();
		} catch (Exception e) {
			activity.runOnUiThread(()->activity.catchException(e));
			// Returning an empty list rather than null after an error gives the grid nothing to
			// show.
			classes = new ArrayList<Clazz>();
		}
		return classes;
	}

}
