/*
 * Robolectric tests drive the teacher's notice screens by clicking through real activities, from
 * writing and previewing to sending, sharing and the list. Each step that opens a screen is
 * followed by next, which reads the intent the current screen started and builds that activity
 * from it. Setup that is not under test, such as extra notices, classes and parent reads, goes
 * straight through the services. Assertions on the list read the PullToRefreshListView's adapter
 * through rows, row and messages. Tests that act as another user log back in as the teacher before
 * the main screen is opened, so the list loads for that teacher.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.TabShadows;
import com.dramenia.pigeon.activities.teacher.CreatePostActivity;
import com.dramenia.pigeon.activities.teacher.MainTabActivity;
import com.dramenia.pigeon.activities.teacher.PostActivity;
import com.dramenia.pigeon.activities.teacher.PostReadContactsActivity;
import com.dramenia.pigeon.activities.teacher.PostUnreadContactsActivity;
import com.dramenia.pigeon.activities.teacher.PreviewPostActivity;
import com.dramenia.pigeon.activities.teacher.SharePostActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.models.PostFeed;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PostFeedService;
import com.dramenia.pigeon.services.PostService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.NotificationReceiver;
import com.dramenia.pigeon.views.DateTimePickerDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's notices: write, schedule, send, share, the list with its filters, paging, deletes and read counts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PostTest {

	@Test
	public void writesSendsSharesAndComesBackToTheRefreshedList() throws Exception {
		ClassSetup.teacherWithClass("13700000001", "王老师", "实验小学", "一班");
		ActivityController<? extends com.dramenia.pigeon.activities.MainTabActivity> main = StandIn.mainScreen();
		PostActivity list = StandIn.currentTab(main.get());
		PullToRefreshListView posts = list.findViewById(R.id.plv_post_list);
		// The same test class shows the mode turning to PULL_FROM_START once no more pages remain,
		// so with no notices yet this waits for the first load to settle.
		StandIn.waitFor(() -> posts.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
		View create = list.findViewById(R.id.tv_create_post);
		// Clicking before the listener is attached would start nothing, and next would then fail
		// on a null intent.
		StandIn.waitFor(create::hasOnClickListeners);
		create.performClick();
		CreatePostActivity write = next(list, CreatePostActivity.class);

		// With an empty message the right button only toasts; no screen is started.
		rightButton(write).performClick();
		assertEquals(write.getString(R.string.post_message_empty_tips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(write).getNextStartedActivity());
		((EditText) write.findViewById(R.id.et_message)).setText("明天春游，请带水壶");
		rightButton(write).performClick();
		PreviewPostActivity preview = next(write, PreviewPostActivity.class);
		assertTrue(StandIn.screen(preview).contains("明天春游，请带水壶"));

		GridView grid = preview.findViewById(R.id.gv_classes);
		StandIn.waitFor(() -> grid.getAdapter() != null);
		// No class is ticked yet, so sending is refused with a toast.
		rightButton(preview).performClick();
		assertEquals("请选择要发送通知的班级", ShadowToast.getTextOfLatestToast());
		// Clicks the view the adapter builds for position 0, which ticks the first and only class.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		rightButton(preview).performClick();
		// Sending finishes after the click, so this waits for it. peek leaves the intent in place
		// for next to take.
		StandIn.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
		SharePostActivity share = next(preview, SharePostActivity.class);
		// The tip names exactly the class that was ticked.
		assertEquals("此条通知已发送至 “一班” 的全体家长", ((TextView) share.findViewById(R.id.tv_tips)).getText().toString());

		// No WeChat app here: the SDK refuses the share and the screen stays as it is.
		ShadowLog.clear();
		share.findViewById(R.id.ll_share_to_wx_friend).performClick();
		// Only the prefix is matched because the notice id at the end of the URL differs from run
		// to run.
		StandIn.waitFor(() -> logged("WeChat share refused: " + AppConfig.url + "/posts.html?id="));
		assertNull(shadowOf(share).getNextStartedActivity());

		// The list has not reloaded yet, so it shows no rows before the screen returns to it.
		assertEquals(0, rows(posts));
		rightButton(share).performClick();
		Intent back = shadowOf(share).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), back.getComponent().getClassName());
		// Hands the intent to the existing main screen instead of building a new one, which is
		// what makes the list reload.
		main.newIntent(back);
		StandIn.waitFor(() -> rows(posts) == 1);
		View row = row(posts, 0);
		assertEquals("明天春游，请带水壶", text(row, R.id.tv_post_content));
		assertEquals("王老师", text(row, R.id.tv_author));

		// Shared again from the list, to the timeline.
		ShadowLog.clear();
		// Sharing from a row opens a popup instead of a new screen, so the popup is looked up
		// rather than an intent.
		row.findViewById(R.id.tv_transmit).performClick();
		PopupWindow sharePop = StandIn.popup();
		sharePop.getContentView().findViewById(R.id.ll_wx_timeline).performClick();
		StandIn.waitFor(() -> logged("WeChat share refused: " + AppConfig.url + "/posts.html?id="));
	}

	@Test
	public void aScheduledNoticeShowsItsSendTimeInsteadOfReadCounts() throws Exception {
		ClassSetup.teacherWithClass("13700000002", "李老师", "实验小学", "二班");
		CreatePostActivity write = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
		((EditText) write.findViewById(R.id.et_message)).setText("下周一开家长会");
		write.findViewById(R.id.ll_set_timing).performClick();
		DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		// Three days ahead keeps the chosen moment after now whatever the time picker holds.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, 3);
		find(picker.getWindow().getDecorView(), DatePicker.class)
				.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the dialog's result reaches tv_time before it is read.
		shadowOf(getMainLooper()).idle();
		// tv_time shows minutes only, so due carries zero seconds.
		Date due = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.parse(((TextView) write.findViewById(R.id.tv_time)).getText().toString());
		assertTrue(due.after(new Date()));

		rightButton(write).performClick();
		PreviewPostActivity preview = next(write, PreviewPostActivity.class);
		// The preview prints seconds; because due was parsed without them, they always read as
		// :00.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due),
				((TextView) preview.findViewById(R.id.tv_sentAt)).getText().toString());
		GridView grid = preview.findViewById(R.id.gv_classes);
		StandIn.waitFor(() -> grid.getAdapter() != null);
		// Selects every class, here the single one set up above.
		preview.findViewById(R.id.ll_check_all).performClick();
		rightButton(preview).performClick();
		StandIn.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);

		// A fresh main screen loads the list for the teacher still logged in.
		PullToRefreshListView posts = StandIn.currentTab(StandIn.mainScreen().get()).findViewById(R.id.plv_post_list);
		StandIn.waitFor(() -> rows(posts) == 1);
		View row = row(posts, 0);
		// The date pattern starts with a space, so the expected text has two spaces after the
		// leading words.
		assertEquals("此通知将于 " + new SimpleDateFormat(" MM-dd HH:mm").format(due) + " 准时发送",
				text(row, R.id.tv_will_send_time));
		// A notice that is not sent yet shows its send time, and both counts are hidden.
		assertEquals(View.GONE, row.findViewById(R.id.tv_read_count).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_unread_count).getVisibility());
	}

	@Test
	public void listPagesToTheEndShowsWhoReadAndDeletesOwnNotices() throws Exception {
		List<Clazz> classes = List.of(ClassSetup.teacherWithClass("13700000011", "张老师", "实验小学", "三班"));
		new ClassService().joinClass(classes.get(0), ClassSetup.kidOf("小明", "13700000012"));
		// All 21 share the same send time, yet the list shows the last sent first.
		for (int i = 1; i <= 21; i++) {
			send("通知" + i, new Date(), classes);
		}
		// Only the newest notice is read, by the one parent in the class.
		parentReads("13700000012", "小明妈妈", "通知21");
		// parentReads leaves the parent logged in, so the teacher logs back in before the list
		// loads.
		UserService.getInstance().login("13700000011", ClassSetup.PASSWORD);

		PostActivity list = StandIn.currentTab(StandIn.mainScreen().get());
		PullToRefreshListView posts = list.findViewById(R.id.plv_post_list);
		// The first page holds 10 of the 21 notices.
		StandIn.waitFor(() -> rows(posts) == 10);
		View read = row(posts, 0);
		assertEquals("通知21", text(read, R.id.tv_post_content));
		// One parent in the class has read it, so none remain unread.
		assertEquals("1 已读", text(read, R.id.tv_read_count));
		assertEquals("0 未读", text(read, R.id.tv_unread_count));
		assertEquals("0 已读", text(row(posts, 1), R.id.tv_read_count));
		read.findViewById(R.id.tv_read_count).performClick();
		PostReadContactsActivity readers = next(list, PostReadContactsActivity.class);
		StandIn.waitFor(() -> StandIn.screen(readers).contains("小明妈妈"));
		read.findViewById(R.id.tv_unread_count).performClick();
		PostUnreadContactsActivity unread = next(list, PostUnreadContactsActivity.class);
		StandIn.waitFor(() -> StandIn.screen(unread).contains("无未读通知的家长"));

		// two deletes, then the next pages go on where the list ends: each notice left shown once
		for (int left = 9; left >= 8; left--) {
			row(posts, 0).findViewById(R.id.tv_delete).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A copy of the loop counter, because the lambda can only capture an effectively final
			// value.
			int shown = left;
			StandIn.waitFor(() -> rows(posts) == shown);
		}
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After two deletes, 8 rows remain and 19 notices exist. A page of 10 brings 18, and the
		// next pull brings the last 1, for 19, with nothing skipped or repeated.
		StandIn.pull(posts, true);
		StandIn.waitFor(() -> rows(posts) == 18);
		StandIn.pull(posts, true);
		StandIn.waitFor(() -> rows(posts) == 19);
		// The short last page does not end paging; only the following pull, which finds nothing,
		// switches the mode and shows the end toast.
		assertEquals(PullToRefreshBase.Mode.BOTH, posts.getMode());
		StandIn.pull(posts, true);
		StandIn.waitFor(() -> posts.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
		assertEquals(list.getString(R.string.post_scroll_to_bottom), ShadowToast.getTextOfLatestToast());
		List<String> all = new ArrayList<>();
		// Expected order is newest first, without the two deleted notices 21 and 20.
		for (int i = 19; i >= 1; i--) {
			all.add("通知" + i);
		}
		assertEquals(all, messages(posts));

		// The list listens for pushes once, so a push reloads it once.
		assertEquals(1, pushRegistrations(list));
	}

	@Test
	public void filtersMineAllAndByClass() throws Exception {
		Clazz four = ClassSetup.teacherWithClass("13700000021", "赵老师", "实验小学", "四班");
		// The same teacher creates a second class, so one teacher has notices in two classes.
		List<Clazz> classes = List.of(four, new ClassService().createClass(ClassSetup.clazz("五班", four.getSchool(), "赵老师")));
		Teacher other = new Teacher();
		other.setMobile("13700000022");
		// A second teacher joins the first class by mobile only; the profile is completed after
		// login.
		new ClassService().joinClass(classes.get(0), other);
		send("四班的通知", new Date(), classes.subList(0, 1));
		send("五班的通知", new Date(), classes.subList(1, 2));
		User qian = StandIn.login("13700000022", false); // completes the profile of the teacher added by mobile
		qian.setTeacher(new Teacher());
		UserService.getInstance().update(qian);
		send("钱老师的通知", new Date(), classes.subList(0, 1));
		UserService.getInstance().login("13700000021", ClassSetup.PASSWORD);

		PostActivity list = StandIn.currentTab(StandIn.mainScreen().get());
		PullToRefreshListView posts = list.findViewById(R.id.plv_post_list);
		// The default view shows only the logged-in teacher's own notices, newest first.
		StandIn.waitFor(() -> rows(posts) == 2);
		assertEquals(Arrays.asList("五班的通知", "四班的通知"), messages(posts));

		View title = StandIn.bar(list).findViewById(R.id.ll_title_actionbar);
		// The title menu lists the classes, so it is opened only after the list screen has loaded
		// them.
		StandIn.waitFor(() -> ReflectionHelpers.getField(list, "classes") != null);
		title.performClick();
		ListView choices = StandIn.popup().getContentView().findViewById(R.id.lv_listview);
		// Entry 0 shows all notices of the teacher's classes, including the other teacher's.
		choices.performItemClick(null, 0, 0);
		StandIn.waitFor(() -> rows(posts) == 3);
		assertEquals(Arrays.asList("钱老师的通知", "五班的通知", "四班的通知"), messages(posts));
		// Delete is offered only on the logged-in teacher's own notices.
		assertEquals(View.GONE, row(posts, 0).findViewById(R.id.tv_delete).getVisibility());
		assertEquals(View.VISIBLE, row(posts, 1).findViewById(R.id.tv_delete).getVisibility());
		assertEquals("全部通知", text(title, R.id.tv_title));

		title.performClick();
		choices = StandIn.popup().getContentView().findViewById(R.id.lv_listview);
		// Entry 2 narrows the list to the second class and renames the title to it.
		choices.performItemClick(null, 2, 0);
		StandIn.waitFor(() -> rows(posts) == 1);
		assertEquals(Arrays.asList("五班的通知"), messages(posts));
		assertEquals("五班", text(title, R.id.tv_title));

	}

	// Sends through PostService without the screens, with the given send time and target classes.
	private static void send(String message, Date sentAt, List<Clazz> classes) throws Exception {
		Post post = new Post();
		post.setMessage(message);
		post.setSentAt(sentAt);
		post.setClasses(classes);
		new PostService().send(post);
	}

	/** A parent added by mobile signs up, completes the profile and reads one notice of the feed. */
	private static void parentReads(String mobile, String name, String message) throws Exception {
		// Signs up with a fixed password, then logs in as that parent so the parent's own feed is
		// read.
		StandIn.signUp(mobile, "secret");
		User user = UserService.getInstance().login(mobile, "secret");
		Parent parent = new Parent();
		parent.setName(name);
		user.setParent(parent);
		UserService.getInstance().update(user);
		// Every feed item with the given message is marked read, so duplicates would all count as
		// read.
		for (PostFeed feed : new PostFeedService().find()) {
			if (feed.getMessage().equals(message)) {
				feed.setRead(true);
				new PostFeedService().read(feed);
			}
		}
	}

	/** The activity the screen started last, created and shown. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// A screen hosted in a tab starts activities through its parent, so the intent is looked
		// up there. The intent is consumed, so each started screen can be taken only once.
		Intent intent = shadowOf(from.getParent() == null ? from : from.getParent()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so its views exist when it
		// returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// The right button of the action bar acts as next or send on each screen.
	private static View rightButton(Activity activity) {
		return StandIn.bar(activity).findViewById(R.id.btn_right);
	}

	private static int rows(PullToRefreshListView list) {
		ListView view = list.getRefreshableView();
		// Returns -1 while no adapter is set, to tell "not loaded" apart from an empty list. For
		// example, a count of 12 with one header and one footer gives 10 rows.
		return view.getAdapter() == null ? -1
				: view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
	}

	/** A row as the list draws it. */
	private static View row(PullToRefreshListView list, int i) {
		ListView view = list.getRefreshableView();
		// Shifts past the header views and passes no view to reuse, so each call builds a fresh
		// row from current data.
		return view.getAdapter().getView(i + view.getHeaderViewsCount(), null, view);
	}

	private static List<String> messages(PullToRefreshListView list) {
		List<String> out = new ArrayList<>();
		// rows is evaluated on each pass, so the loop follows the adapter as it is at every step.
		for (int i = 0; i < rows(list); i++) {
			out.add(text(row(list, i), R.id.tv_post_content));
		}
		return out;
	}

	/** How often the screen's list is registered for the push broadcast (each one reloads it). */
	private static int pushRegistrations(Activity screen) {
		// Only receivers whose loader is this screen's modelLoader are counted, so other screens'
		// receivers do not add to the result.
		Object loader = ReflectionHelpers.getField(screen, "modelLoader");
		Map<BroadcastReceiver, List<IntentFilter>> receivers = ReflectionHelpers.getField(
				LocalBroadcastManager.getInstance(screen), "mReceivers");
		// Sums the filter lists, so one receiver registered twice counts as 2.
		return receivers.entrySet().stream().filter(e -> e.getKey() instanceof NotificationReceiver
				&& ReflectionHelpers.getField(e.getKey(), "loader") == loader).mapToInt(e -> e.getValue().size()).sum();
	}

	private static String text(View view, int id) {
		// Fails with ClassCastException if the id names a view that is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean logged(String start) {
		// Only log lines with the tag Pigeon are checked, matched by prefix.
		return ShadowLog.getLogsForTag("Pigeon").stream().anyMatch(l -> l.msg.startsWith(start));
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Checks the view itself before its children, depth first. The first match in child order
		// wins, and null means no view of that type was found.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
