/*
 * Opens each app's main screen as a logged-in user of that app's role. It checks that the screen
 * is the app's own subclass, that it broadcasts UPDATE_APP once, that it calls the update agent,
 * and that it records pause and resume page events. It also checks which screen each tab shows,
 * which activity each drawer entry starts, and that Back finishes the screen.
 * UmengUpdateAgent.checks and MobclickAgent.events are static, so the test takes a baseline count
 * and clears the event list before opening the screen.
 */
package com.dramenia.pigeon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.config.Constants;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of each app: opened by its action, tabs, drawer, update check, page statistics, Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class MainScreenTest {

	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Test
	public void theMainScreenShowsItsTabsAndDrawerChecksForAnUpdateOnceAndBackLeaves() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		boolean teacher = pkg.endsWith("Teacher");
		StandIn.login(teacher ? "13900000001" : "13900000002", teacher);
		String a = "com.dramenia.pigeon.activities.";
		String own = a + (teacher ? "teacher." : "parent.");

		// A one-element array lets the anonymous receiver count the UPDATE_APP broadcasts it gets.
		int[] updates = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter(Constants.UPDATE_APP));
		int checks = UmengUpdateAgent.checks;
		MobclickAgent.events.clear();
		ActivityController<? extends MainTabActivity> controller = StandIn.mainScreen();
		MainTabActivity main = controller.get();
		assertEquals(own + "MainTabActivity", main.getClass().getName());
		// After waiting, exactly one update broadcast has been counted, and the update agent's
		// check count has risen above the baseline.
		StandIn.waitFor(() -> true);
		assertEquals(1, updates[0]);
		assertTrue(UmengUpdateAgent.checks > checks);
		// Page events are recorded as "onResume:" or "onPause:" followed by the activity's class
		// name.
		assertTrue(MobclickAgent.events.contains("onResume:" + own + "MainTabActivity"));

		// The first tab is the post screen: the Teacher app's own PostActivity or the shared
		// PostFeedActivity.
		assertEquals((teacher ? own + "PostActivity" : a + "PostFeedActivity"), StandIn.currentTab(main).getClass().getName());
		main.findViewById(R.id.main_tab_chat).performClick();
		assertEquals(own + "ChatHistoryActivity", StandIn.currentTab(main).getClass().getName());
		main.findViewById(R.id.main_tab_photo).performClick();
		assertEquals(a + (teacher ? "PhotoActivity" : "PhotoFeedActivity"), StandIn.currentTab(main).getClass().getName());

		assertEquals(own + "UpdateProfileActivity", startedBy(main, R.id.rl_update_profile));
		assertEquals(own + "MyClassListActivity", startedBy(main, R.id.rl_my_class_list));
		assertEquals((teacher ? own : a) + "InviteActivity", startedBy(main, R.id.rl_invite_app));
		// Inviting teachers by mobile and confirming requests are drawer entries checked only in
		// the Teacher app.
		if (teacher) {
			assertEquals(a + "InviteTeacherByMobileActivity", startedBy(main, R.id.rl_invite));
			assertEquals(own + "ConfirmRequestsActivity", startedBy(main, R.id.rl_teacher_request));
		}

		controller.pause();
		assertTrue(MobclickAgent.events.contains("onPause:" + own + "MainTabActivity"));
		controller.resume();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private static String startedBy(Activity main, int entry) {
		// Earlier started intents are drained first, so the one returned is the intent started by
		// this click.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(entry).performClick();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}
}
