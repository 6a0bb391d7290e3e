package com.dramenia.pigeon;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dramenia.pigeon.activities.LauncherActivity;
import com.dramenia.pigeon.activities.ViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the backend stand-in with a teacher and a parent account, then the
 * app through PigeonApplication, the intro slides and the launcher, printing what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandIn.backend();
		// These must match the accounts printed below.
		StandIn.signUp("13000000001", "123456");
		StandIn.signUp("13000000002", "123456");
		System.out.println("backend stand-in: " + StandIn.backend().url());
		System.out.println("accounts: 13000000001 / 123456, 13000000002 / 123456");

		ViewPagerActivity intro = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.pager);
		System.out.println("== " + intro.getPackageName() + ": intro, "
				+ pager.getAdapter().getCount() + " slides");
		StandIn.lastSlide(pager).performClick();

		// The last slide's tap starts the launcher; its intent is used to build the launcher.
		Intent next = shadowOf(intro).getNextStartedActivity();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
		// One looper pass lets the launcher's posted work show before it is printed.
		StandIn.waitFor(() -> true);
		System.out.println("== launcher");
		System.out.print(StandIn.screen(launcher));
	}
}
