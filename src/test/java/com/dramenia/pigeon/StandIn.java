package com.dramenia.pigeon;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.services.ImageService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test and runner helpers: the backend stand-in on a free local port with the app's settings
 * pointed at it, accounts made through its HTTP calls, waiting for background work, and the
 * texts a screen shows.
 */
public final class StandIn {
	/**
	 * One server for all tests in this process, started on first use.
	 */
	private static BackendServer server;

	public static BackendServer backend() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port.
			server = BackendServer.start(0);
		}
		// Set on every call, not only at start, so a test that pointed AppConfig elsewhere (e.g.
		// at closedAddress) is brought back.
		AppConfig.url = server.url();
		AppConfig.photoUrl = server.photoUrl();
		AppConfig.uploadUrl = server.uploadUrl();
		return server;
	}

	/** An address on this machine where nothing listens, for a server that can't be reached. */
	public static String closedAddress() throws Exception {
		// The socket closes when the try block ends, so nothing listens on that port afterwards.
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://127.0.0.1:" + closed.getLocalPort();
		}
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
		// HttpURLConnection throws from getInputStream on codes of 400 and up; reading the error
		// stream returns those answers' bodies too.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// An empty body gives an empty object rather than a parse error.
		return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
	}

	/** Signs a number up through the stand-in's own calls (code without SMS, then the account). */
	public static void signUp(String mobile, String password) throws Exception {
		String code = call("POST", "/verification/nosms", "{\"username\":\"" + mobile + "\"}")
				.getAsJsonObject("data").get("code").getAsString();
		// The answer is not checked, so signing up a number that already has an account does not
		// fail here.
		call("POST", "/users", "{\"username\":\"" + mobile + "\",\"password\":\"" + password
				+ "\",\"code\":\"" + code + "\"}");
	}

	/** Waits until the activity starts another screen, and returns that screen's intent. */
	public static android.content.Intent started(Activity activity) throws InterruptedException {
		// peek leaves the intent queued for the get that follows.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void set(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Runs the main looper and waits (up to 20 s) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 2000 tries of 10 ms each is about 20 s, plus the time the looper takes.
		for (int i = 0; i < 2000; i++) {
			// Idles before the first check, so a condition met by posted work returns without
			// sleeping.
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
		// The pager creates its child views only once the main looper has run.
		waitFor(() -> pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only the last slide has a click listener.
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
		// A hidden view hides its whole subtree, so children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String text = t.getText().toString().trim();
			// An empty text field shows its hint in parentheses, e.g. "(mobile)".
			if (text.isEmpty() && view instanceof EditText && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			if (!text.isEmpty()) {
				// Clickable text views are bracketed like buttons.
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
		// The first visible view whose trimmed text equals the text, depth-first; partial matches
		// don't count.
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
		return pickAvatar(screen, true);
	}

	/** As pickAvatar, or (cropped false) the user backs out of the crop screen: nothing is written, null returned. */
	public static byte[] pickAvatar(Activity screen, boolean cropped) throws Exception {
		screen.findViewById(R.id.iv_avatar).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// The first item of the pop-up menu is the picture choice.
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
		if (!cropped) {
			shadowOf(screen).receiveResult(crop, Activity.RESULT_CANCELED, null);
			return null;
		}
		// The app names the crop's output file in the "output" extra; the crop screen's work is
		// done here by writing it.
		java.io.File out = new java.io.File(((android.net.Uri) crop.getParcelableExtra("output")).getPath());
		out.getParentFile().mkdirs();
		// nanoTime makes each picture's bytes different, so an earlier avatar can't match.
		byte[] picture = ("cropped avatar " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		java.nio.file.Files.write(out.toPath(), picture);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		return picture;
	}

	/** This app's main screen as the login opens it (its action, the app's package as category), created and shown. */
	public static ActivityController<? extends MainTabActivity> mainScreen() throws Exception {
		// The action plus the app's package as category resolves to this app's MainTabActivity
		// subclass.
		Intent open = new Intent("com.dramenia.pigeon.MainTabActivity")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(MainTabActivity.class), open).setup();
	}

	/** The screen of the tab that the main screen shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T currentTab(Activity main) {
		// Reads MainTabActivity's private field by reflection, so renaming that field breaks this.
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "localActivityManager");
		return (T) tabs.getCurrentActivity();
	}

	/** A pull on the list as the gesture hands it over: down reloads, up loads more (where the list offers it). */
	public static void pull(PullToRefreshListView list, boolean up) {
		// Throws unless the list's mode shows the footer (up) or header (down) the pull needs.
		if (!(up ? list.getMode().showFooterLoadingLayout() : list.getMode().showHeaderLoadingLayout())) {
			throw new AssertionError("the list offers no pull " + (up ? "up" : "down"));
		}
		// Calls the refresh listener directly; no touch gesture is simulated.
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
	}

	/** A long press as the touch hands it over: the long-click listener, then the tap on release unless it took the press. */
	public static void longPress(View view) {
		// performLongClick returns true when a listener took the press; only otherwise does the
		// release count as a tap.
		if (!view.performLongClick()) {
			view.performClick();
		}
	}

	/** Tab screens aren't drawn under Robolectric: lays the screen out, tall enough to bind every row. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// 480 by 40,000 pixels: tall enough that a list binds all its rows at once.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40_000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 40_000);
	}

	/** The custom view of the screen's action bar, or of its host's (as CustomActionBarBuilder picks it). */
	public static View bar(Activity activity) {
		// A tab's activity has no action bar of its own; the host activity's is used then.
		return (activity.getActionBar() != null ? activity : activity.getParent()).getActionBar().getCustomView();
	}

	/** The pop-up window shown last. */
	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A small PNG, its colour set by the seed, on the device's storage. */
	public static File devicePhoto(String path, int seed) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		// 48 by 32 pixels, one pixel set per column at row x % 32 with colour seed * 0x202020 + x;
		// e.g. seed 1, x 5 gives 0x202025, so each seed gives different bytes.
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			image.setRGB(x, x % 32, seed * 0x202020 + x);
		}
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * Uploads a file through ImageService.upload (the older upload path), off the main thread as
	 * the app calls it, checks what the storage keeps, and returns its key.
	 */
	public static String uploaded(File file) throws Exception {
		// Runs off the main thread; waitFor keeps the main looper running meanwhile, in case the
		// upload posts to it.
		FutureTask<String> upload = new FutureTask<>(() -> new ImageService().upload(file.getPath()));
		new Thread(upload).start();
		waitFor(upload::isDone);
		// The bytes served under photoUrl plus the returned key must equal the file's.
		if (!java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file.toPath()), download(AppConfig.photoUrl + upload.get()))) {
			throw new AssertionError("stored other bytes than " + file);
		}
		return upload.get();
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
		signUp(mobile, ClassSetup.PASSWORD);
		com.dramenia.pigeon.models.User user = users.login(mobile, ClassSetup.PASSWORD);
		if (teacher && user.getTeacherId() == null) {
			// The name ends with the mobile's digits from index 7, e.g. 13900000051 gives 0051.
			ClassSetup.teacherWithClass(mobile, "老师" + mobile.substring(7), "实验小学" + mobile, "一班");
			// Logs in again so the returned user carries the new teacher id.
			user = users.login(mobile, ClassSetup.PASSWORD);
		}
		return user;
	}

	/**
	 * Waits until the AsyncTasks and loaders (all on AsyncTask's pool) are done and their results
	 * delivered, and ends the screens' countdown threads (a success line hidden after 3 s, a code
	 * button counting down for a minute or two) at once, as if their time had passed, running what
	 * they posted: so that nothing of this test reaches a screen or the main thread in the next one.
	 */
	public static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool =
				(java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Idling the looper in waitFor also delivers the finished tasks' results.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		java.io.PrintStream err = System.err;
		// Standard error is muted while the countdowns are interrupted and restored in finally.
		System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())); // each ended sleep prints its exception
		try {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Countdown threads are recognised by a frame whose class name ends in
				// $CountdownTask; each interrupt ends one sleep, so this repeats until the thread
				// leaves it.
				while (thread.isAlive() && java.util.Arrays.stream(thread.getStackTrace()).anyMatch(frame ->
						frame.getClassName().endsWith("$CountdownTask"))) {
					thread.interrupt(); // ends the current one-second sleep
					Thread.sleep(1);
				}
			}
		} finally {
			System.setErr(err);
		}
		// Waits again for tasks started by what the countdowns posted.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/**
	 * Fills the phone's contacts provider (ContactsContract's authority) with name and number
	 * pairs. Like a phone set to Chinese, it orders by sort_key (here the name) with the LOCALIZED
	 * collation, so Han names come in pinyin order. Call it in each test that reads contacts.
	 */
	public static void phoneBook(String... namesAndNumbers) {
		PhoneBook book = org.robolectric.Robolectric.setupContentProvider(PhoneBook.class,
				android.provider.ContactsContract.AUTHORITY);
		// Arguments come in name, number pairs; an odd count throws on the last name.
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			String name = namesAndNumbers[i];
			// The name serves as both sort keys, so the order comes from the collation alone.
			book.db.execSQL("INSERT INTO phones (photo_id, display_name, data1, sort_key, sort_key_alt)"
					+ " VALUES (0, ?, ?, ?, ?)", new Object[] {name, namesAndNumbers[i + 1], name, name});
		}
	}

	/** The phone numbers table of the contacts provider, in memory. */
	public static class PhoneBook extends android.content.ContentProvider {
		/**
		 * In memory and per provider instance; each phoneBook call sets up a new one, so contacts
		 * don't carry over between calls.
		 */
		final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// Set before the table is made, so LOCALIZED collation follows Simplified Chinese.
			db.setLocale(java.util.Locale.SIMPLIFIED_CHINESE);
			db.execSQL("CREATE TABLE phones (contact_id INTEGER PRIMARY KEY, photo_id INTEGER,"
					+ " display_name TEXT, data1 TEXT, sort_key TEXT, sort_key_alt TEXT)");
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
				String[] args, String sortOrder) {
			// Only query is served; insert, update and delete change nothing.
			return db.query("phones", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Enters a mobile on an add or invite screen, submits it and returns what the screen then says. */
	public static String submitMobile(Activity screen, String mobile) throws Exception {
		// Clears earlier toasts so one of them isn't read as this submit's answer.
		org.robolectric.shadows.ShadowToast.reset();
		((EditText) screen.findViewById(R.id.et_mobile)).setText(mobile);
		screen.findViewById(R.id.btn_submit).performClick();
		String[] said = new String[1];
		waitFor(() -> (said[0] = said(screen)) != null);
		// Hides the success line so the next submit doesn't read this one.
		screen.findViewById(R.id.tv_showtoast).setVisibility(View.GONE);
		return said[0];
	}

	/** A dialog that shows (not the loading one; it is dismissed), else a toast, else the success line. */
	private static String said(Activity screen) {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			// The loading dialog is skipped; the one returned is dismissed, so a later call won't
			// read it again. A dialog that isn't an AlertDialog fails the cast.
			if (dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
				dialog.dismiss();
				return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
			}
		}
		if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
			return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		}
		View line = screen.findViewById(R.id.tv_showtoast);
		return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString() : null;
	}

	/** A phone contact list's rows as section letter and name, in list order. */
	public static String sections(se.emilsjolander.stickylistheaders.StickyListHeadersListView list) {
		se.emilsjolander.stickylistheaders.StickyListHeadersAdapter adapter = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The header id holds the section letter's character code.
			out.append(out.length() == 0 ? "" : " ").append((char) adapter.getHeaderId(i)).append(':')
					.append(((com.dramenia.pigeon.models.Contact) adapter.getItem(i)).getName());
		}
		return out.toString();
	}

	/** The phone contact row that shows this name, once it is laid out. */
	public static View contactRow(Activity activity, String name) throws InterruptedException {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		waitFor(() -> {
			// findViewsWithText matches text containing the name, ignoring case; rows may take
			// several looper passes to appear.
			activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		// The row is the matched text view's grandparent, so this depends on the row layout's
		// nesting.
		return (View) found.get(0).getParent().getParent();
	}
}
