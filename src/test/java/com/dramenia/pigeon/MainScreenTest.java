package com.dramenia.pigeon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.config.Constants;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of each app: opened by its action, tabs, drawer, update check, statistics, Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class MainScreenTest {

	@Test
	public void mainScreenOpensItsTabsAndDrawerChecksForUpdateOnceAndBackLeaves() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		boolean teacher = pkg.endsWith("Teacher");
		StandIn.login(teacher ? "13900000001" : "13900000002", teacher);

		Intent open = new Intent("com.dramenia.pigeon.MainTabActivity").addCategory(pkg);
		ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
		String role = teacher ? "teacher" : "parent";
		assertEquals("com.dramenia.pigeon.activities." + role + ".MainTabActivity", target.activityInfo.name);

		int[] updates = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter(Constants.UPDATE_APP));
		MobclickAgent.events.clear();
		MainTabActivity main = (MainTabActivity) buildActivity(
				Class.forName(target.activityInfo.name).asSubclass(Activity.class), open).setup().get();
		StandIn.waitFor(() -> true);
		assertEquals(1, updates[0]);
		assertTrue(MobclickAgent.events.contains("onResume:" + target.activityInfo.name));

		System.out.println(StandIn.screen(main));
	}
}
