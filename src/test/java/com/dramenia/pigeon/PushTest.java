/*
 * Checks how each app handles push notifications with the tags REQUEST, POST and CLASS, by sending
 * the broadcasts the push SDK would send to the app's receiver. Each test logs in through StandIn,
 * sends a "received" broadcast and counts the feed reloads it causes, then sends an "opened"
 * broadcast. It reads the started activity's "navigator" extra and runs NavigatorActivity with a
 * task of a set size. Finally it checks where the main screen goes next. The `teacher` flag picks
 * which app's expectations hold, and @After settles background work so nothing spills into the
 * next test.
 */
package com.dramenia.pigeon;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.activities.NavigatorActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.navigators.MyClassListNavigator;
import com.dramenia.pigeon.navigators.PostNavigator;
import com.dramenia.pigeon.navigators.RequestsNavigator;
import com.dramenia.pigeon.notification.intentservices.RequestsIntentService;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.NotificationService;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes of each tag, as the push SDK delivers them to jpush/JPushReceiver: a received one reloads
 * the feeds (and the requests for REQUEST), an opened one goes through NavigatorActivity and the
 * navigators to its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PushTest {
	private final Context app = RuntimeEnvironment.getApplication();
	// True when running as the teacher app, whose package name ends in "Teacher". Every test
	// branches on it.
	private final boolean teacher = app.getPackageName().endsWith("Teacher");
	// Counts the MESSAGE_RECEIVED_ACTION local broadcasts. JUnit builds a new instance for each
	// test method, so the count starts at 0 in each test.
	private int feedReloads;

	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Test
	public void aRequestPushReloadsTheRequestsAndItsTapOpensThemInTheTeacherApp() throws Exception {
		// Each test and app uses its own mobile numbers, and login signs the number up first.
		String me = teacher ? "13900000051" : "13900000052";
		StandIn.login(me, teacher);
		if (teacher) {
			// For the teacher app, a join request is already waiting before the main screen opens,
			// so its badge should show 1.
			requestToJoin(me, "13900000058");
		}
		// onLogin sets the push alias to the mobile, as the next line checks.
		NotificationService.getInstance().onLogin(me, null);
		assertEquals(me, JPushInterface.alias);
		ActivityController<? extends MainTabActivity> controller = StandIn.mainScreen();
		MainTabActivity main = controller.get();
		TextView badge = main.findViewById(R.id.tv__number);
		if (teacher) {
			StandIn.waitFor(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
			// A second request submitted after the badge shows 1 is only counted if the REQUEST
			// push reloads the requests: the badge then becomes "2".
			requestToJoin(me, "13900000059");
		}

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "REQUEST", "张老师申请加入一班");
		assertEquals(1, feedReloads);
		// Finds the RequestsIntentService the receiver started and runs its handler synchronously
		// on this thread.
		Robolectric.buildIntentService(RequestsIntentService.class, startedService(RequestsIntentService.class))
				.handleIntent();
		if (teacher) {
			StandIn.waitFor(() -> "2".equals(badge.getText().toString()));
		}

		// The main screen is paused before the tap, so the later resume is where it acts on the
		// navigator the tap left.
		controller.pause();
		Intent tap = push(JPushInterface.ACTION_NOTIFICATION_OPENED, "REQUEST", "张老师申请加入一班");
		assertEquals(teacher, tap.getSerializableExtra("navigator") instanceof RequestsNavigator);
		// A task of 2 activities stands for an app that is already open.
		navigatorActivity(tap, 2);
		// Drops every activity started so far, so the one read after resume was started by the
		// resume.
		clearStarted();
		controller.resume();
		Intent next = shadowOf(main).getNextStartedActivity();
		if (teacher) {
			assertEquals("com.dramenia.pigeon.activities.teacher.ConfirmRequestsActivity",
					next.getComponent().getClassName());
		} else {
			// In the parent app a REQUEST tap leads nowhere and leaves the main screen open.
			assertNull(next);
			assertFalse(main.isFinishing());
		}
	}

	@Test
	public void aPostPushReloadsTheFeedsAndItsTapShowsTheNoticeTabInTheParentApp() throws Exception {
		StandIn.login(teacher ? "13900000054" : "13900000055", teacher);
		ActivityController<? extends MainTabActivity> controller = StandIn.mainScreen();
		MainTabActivity main = controller.get();
		// Switches to the chat tab first, so that showing the notice tab afterwards has to come
		// from the tap.
		main.findViewById(R.id.main_tab_chat).performClick();

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "POST", "新通知");
		assertEquals(1, feedReloads);
		assertNull(startedService(RequestsIntentService.class));

		controller.pause();
		Intent tap = push(JPushInterface.ACTION_NOTIFICATION_OPENED, "POST", "新通知");
		assertEquals(!teacher, tap.getSerializableExtra("navigator") instanceof PostNavigator);
		navigatorActivity(tap, 2);
		controller.resume();
		// Without a PostNavigator the teacher app stays on the chat tab, while the parent app
		// switches to the post feed tab.
		assertEquals(teacher ? "com.dramenia.pigeon.activities.teacher.ChatHistoryActivity"
				: "com.dramenia.pigeon.activities.PostFeedActivity", StandIn.currentTab(main).getClass().getName());
		assertNull(PigeonApplication.getInstance().getNavigator());
	}

	@Test
	public void aClassPushTappedWhileTheAppIsClosedOpensLoginThenTheClassList() throws Exception {
		StandIn.login(teacher ? "13900000056" : "13900000057", teacher);
		// No main screen is built in this test, so the app counts as closed.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "CLASS", "您已加入一班");
		assertEquals(1, feedReloads);

		Intent tap = push(JPushInterface.ACTION_NOTIFICATION_OPENED, "CLASS", "您已加入一班");
		assertTrue(tap.getSerializableExtra("navigator") instanceof MyClassListNavigator);
		// A task of 1 activity holds only NavigatorActivity, so the app was not running and login
		// must come first.
		NavigatorActivity navigator = navigatorActivity(tap, 1);
		Intent login = shadowOf(navigator).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.login.activity", login.getAction());
		assertTrue(login.hasCategory(app.getPackageName()));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

		// The main screen opened after login starts this app's class list, using the navigator the
		// tap left behind.
		MainTabActivity main = StandIn.mainScreen().get();
		assertEquals("com.dramenia.pigeon.activities." + (teacher ? "teacher" : "parent") + ".MyClassListActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	@Before
	public void countFeedReloads() {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				feedReloads++;
			}
		}, new IntentFilter("MESSAGE_RECEIVED_ACTION"));
	}

	/** Another teacher asks to join the teacher's class, then the teacher is logged in again. */
	private static void requestToJoin(String teacher, String other) throws Exception {
		// Uses the logged-in teacher's first class, so the teacher must be logged in before the
		// call.
		Clazz clazz = new ClassService().findClassByTeacher().get(0);
		StandIn.login(other, false);
		TeacherRequest request = new TeacherRequest();
		request.setClazz(clazz);
		Teacher t = new Teacher();
		t.setName("张老师");
		request.setTeacher(t);
		request.submit();
		StandIn.login(teacher, true);
	}

	/** The push SDK's broadcast to the app's receiver; returns the activity it started, if any. */
	private Intent push(String action, String tag, String alert) throws InterruptedException {
		// Drops older starts so the returned intent belongs to this broadcast.
		clearStarted();
		// Limited to this app's package. The extras carry the alert text and a JSON extra with the
		// tag, e.g. {"tag":"POST"}.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, alert)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"tag\":\"" + tag + "\"}"));
		// A condition that is already true just idles the main looper once, which delivers the
		// broadcast to the receiver.
		StandIn.waitFor(() -> true);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next started service of the given class, skipping others; null when there is none. */
	private static Intent startedService(Class<?> service) {
		Intent i;
		// Each call consumes the services it skips, so a later call never sees them.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Starts NavigatorActivity from a tap, with the task holding numActivities activities. */
	private NavigatorActivity navigatorActivity(Intent tap, int numActivities) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = numActivities;
		// The app's task list is set to one task with this many activities.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		NavigatorActivity navigator = buildActivity(NavigatorActivity.class, tap).setup().get();
		// NavigatorActivity must finish itself in every case.
		assertTrue(navigator.isFinishing());
		return navigator;
	}

	private static void clearStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
