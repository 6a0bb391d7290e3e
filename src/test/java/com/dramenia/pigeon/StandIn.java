package com.dramenia.pigeon;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenia.pigeon.config.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test and runner helpers: the backend stand-in on a free local port with the app's settings
 * pointed at it, accounts made through its HTTP calls, waiting for background work, and the
 * texts a screen shows.
 */
public final class StandIn {
	private static BackendServer server;

	public static BackendServer backend() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
		}
		AppConfig.url = server.url();
		AppConfig.photoUrl = server.photoUrl();
		AppConfig.uploadUrl = server.uploadUrl();
		return server;
	}

	/** A JSON call to the stand-in without a token; returns the whole answer. */
	public static JsonObject call(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
	}

	/** Signs a number up through the stand-in's own calls (code without SMS, then the account). */
	public static void signUp(String mobile, String password) throws Exception {
		String code = call("POST", "/verification/nosms", "{\"username\":\"" + mobile + "\"}")
				.getAsJsonObject("data").get("code").getAsString();
		call("POST", "/users", "{\"username\":\"" + mobile + "\",\"password\":\"" + password
				+ "\",\"code\":\"" + code + "\"}");
	}

	/** Runs the main looper and waits (up to 20 s) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The intro's last slide, the one that goes on to the launcher when tapped. */
	public static View lastSlide(ViewPager pager) throws InterruptedException {
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		waitFor(() -> pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no last slide");
	}

	/** The visible texts of a screen, buttons in brackets, one per line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String text = t.getText().toString().trim();
			if (text.isEmpty() && view instanceof EditText && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			if (!text.isEmpty()) {
				out.append(view instanceof Button || view.isClickable() ? "[" + text + "]" : text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Builds and shows the activity an intent names or resolves to (action + category) in this app. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(android.content.Intent intent) throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return org.robolectric.Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
	}

	/** Clicks the visible view showing this text (XML onClick handlers included). */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in\n" + screen(activity));
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Picks an avatar on a profile screen as a user does: the avatar, "选择图片", a gallery picture,
	 * then the crop screen, which writes the cropped picture where the app asked. Returns its bytes.
	 */
	public static byte[] pickAvatar(Activity screen) throws Exception {
		screen.findViewById(R.id.iv_avatar).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		menu.getChildAt(0).performClick();
		android.content.Intent gallery = shadowOf(screen).getNextStartedActivity();
		if (!android.content.Intent.ACTION_PICK.equals(gallery.getAction())) {
			throw new AssertionError(gallery);
		}
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new android.content.Intent()
				.setData(android.net.Uri.parse("content://media/external/images/media/7")));
		android.content.Intent crop = shadowOf(screen).getNextStartedActivity();
		if (!"com.android.camera.action.CROP".equals(crop.getAction())) {
			throw new AssertionError(crop);
		}
		java.io.File out = new java.io.File(((android.net.Uri) crop.getParcelableExtra("output")).getPath());
		out.getParentFile().mkdirs();
		byte[] picture = ("cropped avatar " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		java.nio.file.Files.write(out.toPath(), picture);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		return picture;
	}

	/** The bytes served at a URL (e.g. an uploaded photo under AppConfig.photoUrl). */
	public static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Logs mobile in to the app through UserService after signing it up (an account that exists
	 * stays as it is; password 123456); a teacher without a class creates one, so that it has a teacher record.
	 */
	public static com.dramenia.pigeon.models.User login(String mobile, boolean teacher) throws Exception {
		backend();
		com.dramenia.pigeon.services.UserService users = com.dramenia.pigeon.services.UserService.getInstance();
		signUp(mobile, "123456");
		com.dramenia.pigeon.models.User user = users.login(mobile, "123456");
		if (teacher && user.getTeacherId() == null) {
			com.dramenia.pigeon.models.Clazz clazz = new com.dramenia.pigeon.models.Clazz();
			clazz.setName("一班");
			com.dramenia.pigeon.models.School school = new com.dramenia.pigeon.models.School();
			school.setName("实验小学" + mobile);
			clazz.setSchool(school);
			com.dramenia.pigeon.models.Teacher me = new com.dramenia.pigeon.models.Teacher();
			me.setName("老师" + mobile.substring(7));
			clazz.setTeachers(java.util.List.of(me));
			new com.dramenia.pigeon.services.ClassService().createClass(clazz);
			user = users.login(mobile, "123456");
		}
		return user;
	}
	/**
	 * Waits until the AsyncTasks and loaders (all on AsyncTask's pool) are done and their results
	 * delivered, so that no screen of this test takes a late result in the next one.
	 */
	public static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool =
				(java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}
}
