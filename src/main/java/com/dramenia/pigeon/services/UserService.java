/*
 * Keeps one shared account session for the app. Each call builds a typed Request to a path under
 * AppConfig.url and returns the decoded data. login, autoLogin, update and setUser replace the
 * cached user that getUser, getTeacher and getParent read, and logout clears it. signup, login,
 * autoLogin and logout also send local broadcasts carrying the username, so other components can
 * react without holding a reference to this service.
 */
package com.dramenia.pigeon.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class UserService {

	/**
	 * Created lazily by getInstance; the private constructor keeps other classes from making
	 * another instance.
	 */
	private static UserService instance;

	/**
	 * Cached current account: null until login, autoLogin or setUser runs, and null again after
	 * logout.
	 */
	private User user;

	/**
	 * Synchronized so that two threads calling it at first use cannot each create an instance.
	 */
	public static synchronized UserService getInstance() {
		if (UserService.instance == null) {
			UserService.instance = new UserService();
		}
		return UserService.instance;
	}

	private UserService() {

	}

	/**
	 * 注册
	 *
	 * @param username
	 * @param password
	 * @param verificationCode
	 * @return
	 * @throws Exception
	 */
	public User signup(String username, String password, String verificationCode) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("code", verificationCode);
		// The empty anonymous subclass records the type argument User in its generic superclass,
		// where it stays readable at runtime; every request in this class uses the same pattern.
		User user = new Request<User>() {
		}.POST(AppConfig.url + "/users").send(params).getData();

		// Signup does not store the returned user in the cache; it only broadcasts the sign action
		// with the username the server returned.
		Intent intent = new Intent();
		intent.setAction("com.dramenia.pigeon.app.sign");
		intent.putExtra("username", user.getUsername());
		LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(intent);
		return user;
	}

	public boolean hasAuthenticated() {
		return Request.hasAuthenticated();
	}

	/**
	 * 登入
	 *
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public User login(String username, String password) throws Exception {
		// If the request throws, the username is not saved and no broadcast is sent, because the
		// exception leaves the method before those steps.
		this.user = new Request<User>() {
		}.GET(AppConfig.url + "/users/me").authenticate(username, password).send().getData();
		SharedPreferencesUtils.getInstance().put("username", username);

		Intent intent = new Intent();
		//setAction("com.dramenia.pigeon.app.login")是用户登录的时候发的一个广播。
		intent.setAction("com.dramenia.pigeon.app.login");
		intent.putExtra("username", user.getUsername());
		LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(intent);
		return this.user;
	}

	/**
	 * The logout broadcast goes out before the cache and the stored credential are cleared; the
	 * return value is whatever Request.clearPersistedCredential reports.
	 */
	public boolean logout() {
		//登出也加了个广播
		Intent intent_out = new Intent("com.dramenia.pigeon.app.logout");
		LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(intent_out);  //发送广播
		this.user = null;
		return Request.clearPersistedCredential();
	}

	/**
	 * 自动登录
	 *
	 * @return
	 * @throws Exception
	 */
	public User autoLogin() throws Exception {
		// Unlike login, no credentials are passed to authenticate, so this call depends on
		// whatever Request already holds; on success it sends the same login broadcast.
		this.user = new Request<User>() {
		}.GET(AppConfig.url + "/users/me").send().getData();

		Intent intent = new Intent();
		intent.setAction("com.dramenia.pigeon.app.login");
		intent.putExtra("username", user.getUsername());
		LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(intent);
		return this.user;
	}

	/**
	 * 发送验证码
	 *
	 * @param username
	 * @return
	 * @throws Exception
	 */
	public VerificationCode sendVerificationCode(String username) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		return new Request<VerificationCode>() {
		}.POST(AppConfig.url + "/verification").send(params).getData();
	}

	public User getUser() {
		return this.user;
	}

	/**
	 * 更新用户信息
	 *
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public User update(User user) throws Exception {
		// The server's response, not the argument, becomes the cached user.
		this.user = new Request<User>() {
		}.PUT(AppConfig.url + "/user/me").send(user).getData();
		return this.user;
	}

	/**
	 * 修改密码
	 *
	 * @param username
	 * @param password
	 * @param verificationCode
	 * @return
	 * @throws Exception
	 */
	public User changePassword(String username, String password, String verificationCode) throws Exception {

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("code", verificationCode);
		return new Request<User>() {
		}.POST(AppConfig.url + "/changepassword").send(params).getData();
	}

	/**
	 * 根据手机号查找User
	 *
	 * @param mobile
	 * @return
	 * @throws Exception
	 */
	public User findUserByMobile(String mobile) throws Exception {
		// Normalizes the number before sending: '12 34-56' loses its space and hyphen to become
		// '123456', and trim then drops any other leading or trailing whitespace.
		mobile = mobile.replaceAll(" ", "");
		mobile = mobile.replaceAll("-", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile.trim());
		return new Request<User>() {
		}.GET(AppConfig.url + "/users/${mobile}").send(params).getData();
	}

	/**
	 * 获取教师信息
	 *
	 * @return
	 * @throws Exception
	 */
	public Teacher getTeacher() throws Exception {
		Teacher teacher;
		// Needs a cached user first. The teacher is fetched only when that user has none, then
		// stored on it, so later calls return the stored object without a request.
		if (this.user.getTeacher() != null) {
			teacher = this.user.getTeacher();
		} else {
			teacher = new Request<Teacher>() {
			}.GET(AppConfig.url + "/teacher/me").send().getData();
			this.user.setTeacher(teacher);
		}
		return teacher;
	}

	/**
	 * 获取家长信息
	 *
	 * @return
	 * @throws Exception
	 */
	public Parent getParent() throws Exception {
		Parent parent;
		// Same lazy fetch-and-store pattern as getTeacher, using the parent endpoint.
		if (this.user.getParent() != null) {
			parent = this.user.getParent();
		} else {
			parent = new Request<Parent>() {
			}.GET(AppConfig.url + "/parent/me").send().getData();
			this.user.setParent(parent);
		}
		return parent;
	}

	/**
	 * 发送验证码 不发送短信
	 *
	 * @param username
	 * @return
	 * @throws Exception
	 */
	public VerificationCode sendVerificationCodeNoSMS(String username) throws Exception {
		// Takes the same parameter as sendVerificationCode but posts it to the nosms endpoint.
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		return new Request<VerificationCode>() {
		}.POST(AppConfig.url + "/verification/nosms").send(params).getData();
	}

	public void setUser(final User user) {
		this.user = user;
	}
}
