/*
 * Checks how each app starts. The intro slides show once, and a second intro goes straight to the
 * launcher. Without stored credentials, the launcher shows Register and Login, and each one sends
 * an implicit intent. That intent has the app's package as its category and resolves to the
 * sign-up or login screen of this app.
 */
package com.dramenia.pigeon;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dramenia.pigeon.activities.LauncherActivity;
import com.dramenia.pigeon.activities.ViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The start of each app: the intro slides once, then the launcher's Register and Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void introShowsItsSlidesOnceThenTheLauncher() throws Exception {
		ViewPagerActivity intro = buildActivity(ViewPagerActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.pager);
		// Unlike PushTest, this compares the whole package name, so only
		// "com.dramenia.pigeon.Teacher" counts as the teacher app.
		boolean teacher = intro.getPackageName().equals("com.dramenia.pigeon.Teacher");
		assertEquals(teacher ? 4 : 3, pager.getAdapter().getCount());

		// Only the last slide has a click listener; tapping it starts the launcher and finishes
		// the intro.
		StandIn.lastSlide(pager).performClick();
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());

		// A second intro built in the same test skips its slides and starts the launcher at once.
		ViewPagerActivity again = buildActivity(ViewPagerActivity.class).setup().get();
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launcherWithoutCredentialsSendsRegisterAndLogin() {
		LauncherActivity launcher = buildActivity(LauncherActivity.class).setup().get();
		// Picks the package segment ("teacher" or "parent") of the screens the intents must
		// resolve to.
		String app = launcher.getPackageName().endsWith("Teacher") ? "teacher" : "parent";
		View register = launcher.findViewById(R.id.tv_register);
		View login = launcher.findViewById(R.id.tv_login);
		assertEquals(View.VISIBLE, register.getVisibility());
		assertEquals(View.VISIBLE, login.getVisibility());

		register.performClick();
		Intent signup = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.login.signup", signup.getAction());
		assertTrue(signup.hasCategory(launcher.getPackageName()));
		// Resolving through the package manager checks which screen the action and category reach.
		// For the parent app that is activities.parent.SignupActivity.
		assertEquals("com.dramenia.pigeon.activities." + app + ".SignupActivity",
				launcher.getPackageManager().resolveActivity(signup, 0).activityInfo.name);

		// Login follows the same rule, with the action com.dramenia.pigeon.login.activity.
		login.performClick();
		Intent loginIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.login.activity", loginIntent.getAction());
		assertTrue(loginIntent.hasCategory(launcher.getPackageName()));
		assertEquals("com.dramenia.pigeon.activities." + app + ".LoginActivity",
				launcher.getPackageManager().resolveActivity(loginIntent, 0).activityInfo.name);
	}
}
