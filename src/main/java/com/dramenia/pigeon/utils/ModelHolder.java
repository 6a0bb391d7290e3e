/*
 * Gives screen code typed access to its Activity's launch Intent: each getter reads the extra
 * under the given key and casts it to one model type, and the primitive getters fall back to a
 * default from the caller. The signed-in user is taken from the UserService singleton on first use
 * and then kept.
 */
package com.dramenia.pigeon.utils;

import android.app.Activity;

import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.PhotoFeed;
import com.dramenia.pigeon.models.PostFeed;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.services.UserService;

/**
 * 封装一些跟Model相关的操作
 */
public abstract class ModelHolder {
	private User user;
	private Activity context;

	public ModelHolder(final Activity context) {
		this.context = context;
	}
	public User getUser() {
		// Cached after the first non-null result; while the service returns null, every call asks
		// it again.
		if (user == null)
			user = UserService.getInstance().getUser();
		return user;
	}
	protected Parent getParent(String key) {
		// Reads the activity's current Intent at call time, so extras set later through setIntent
		// are seen; an absent key gives null, and an extra of another class throws
		// ClassCastException at this cast.
		return (Parent) context.getIntent().getSerializableExtra(key);
	}
	protected Clazz getClazz(String key) {
		return (Clazz) context.getIntent().getSerializableExtra(key);
	}
	protected PostFeed getFeeds(String key) {
		return (PostFeed) context.getIntent().getSerializableExtra(key);
	}
	protected Kid getKid(String key) {
		return (Kid) context.getIntent().getSerializableExtra(key);
	}
	protected PhotoFeed getPhoto(String key) {
		return (PhotoFeed) context.getIntent().getSerializableExtra(key);
	}
	protected School getSchool(String key) {
		return (School) context.getIntent().getSerializableExtra(key);
	}
	
	protected VerificationCode getVerificationCode(String key) {
		return (VerificationCode)context.getIntent().getSerializableExtra(key);
	}
	protected ClassRequest getClassRequest(String key) {
		return (ClassRequest)context.getIntent().getSerializableExtra(key);
	}
	protected Teacher getTeacher(String key) {
		return (Teacher)context.getIntent().getSerializableExtra(key);
	}
	protected String getExtraString(String key) {
		return context.getIntent().getStringExtra(key);
	}
	protected int getExtraInt(String key, int defValue) {
		// The default comes back when no int extra is stored under the key, for example
		// getExtraInt("page", 1) gives 1 on a fresh launch.
		return context.getIntent().getIntExtra(key, defValue);
	}
	protected boolean getExtraBoolean(String key, boolean defValue) {
		return context.getIntent().getBooleanExtra(key, defValue);
	}
}
