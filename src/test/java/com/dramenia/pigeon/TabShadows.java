/*
 * Two shadows let a TabHost run its tab activities. HostingTabHost keeps the TabSpecs it is given.
 * Once setup has handed it a LocalActivityManager, it turns each tab switch into a startActivity
 * call on that manager. HostingLocalActivityManager builds each tab's activity through a
 * Robolectric ActivityController, tracks which child is current and which are resumed, and passes
 * on the host's resume, pause and destroy. Only the current child is resumed or paused by those
 * calls. setup must run before addTab, or tabs are recorded but no activity starts.
 */
package com.dramenia.pigeon;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's TabHost only records its tabs, and the framework's LocalActivityManager can't run
 * there: these two shadows host the main screen's tab activities for real, each with the main
 * screen as its parent. Use with {@code @Config(shadows = {TabShadows.HostingTabHost.class,
 * TabShadows.HostingLocalActivityManager.class})}.
 */
public final class TabShadows {

	@Implements(TabHost.class)
	public static class HostingTabHost extends ShadowTabHost {
		@RealObject TabHost tabHost;
		private LocalActivityManager manager;
		private final List<TabHost.TabSpec> specs = new ArrayList<>();

		@Implementation
		protected void setup(LocalActivityManager manager) {
			this.manager = manager;
		}

		@Implementation
		@Override
		protected void addTab(TabHost.TabSpec spec) {
			super.addTab(spec);
			specs.add(spec);
			// Selecting tab 0 on the first add starts that tab's activity at once, so the host has
			// a current child before any tab is clicked.
			if (specs.size() == 1) {
				setCurrentTab(0);
			}
		}

		@Implementation
		@Override
		protected void setCurrentTab(int index) {
			// An index no tab was added for throws IndexOutOfBoundsException before any activity
			// starts.
			TabHost.TabSpec spec = specs.get(index);
			if (manager != null) {
				manager.startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent());
			}
			super.setCurrentTab(index);
		}
	}

	@Implements(LocalActivityManager.class)
	public static class HostingLocalActivityManager {
		private Activity parent;
		private boolean resumed;
		/**
		 * Keyed by tab tag; insertion order makes dispatchDestroy tear the children down in the
		 * order their tabs were first shown.
		 */
		private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
		/**
		 * Per tag, whether that child is resumed, so startActivity and the dispatch methods pause
		 * only a resumed child and resume only a paused one.
		 */
		private final Map<String, Boolean> isResumed = new HashMap<>();
		private String current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = controllers.get(id);
			// A tag seen before reuses its activity; otherwise the class named by the intent's
			// component is built, created and started, but left unresumed.
			if (c == null) {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent);
				shadowOf(c.get()).setParent(parent);
				c.create().start();
				controllers.put(id, c);
				isResumed.put(id, false);
			}
			// Example: host resumed, tab A current and resumed; startActivity("B") creates B,
			// pauses A, makes B current and resumes it; going back to A reuses A, pauses B and
			// resumes A.
			if (current != null && !current.equals(id) && isResumed.get(current)) {
				controllers.get(current).pause();
				isResumed.put(current, false);
			}
			current = id;
			// Before dispatchResume a new child stays only started; dispatchResume resumes it
			// later.
			if (resumed && !isResumed.get(id)) {
				c.resume();
				isResumed.put(id, true);
			}
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<?> c = controllers.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : getActivity(current);
		}

		@Implementation
		protected void dispatchResume() {
			// The flag is kept so a tab started later while the host is resumed gets resumed right
			// away.
			resumed = true;
			if (current != null && !isResumed.get(current)) {
				controllers.get(current).resume();
				isResumed.put(current, true);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null && isResumed.get(current)) {
				controllers.get(current).pause();
				isResumed.put(current, false);
			}
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Each child gets pause, stop and destroy in turn, whatever state it is in.
			for (ActivityController<?> c : controllers.values()) {
				c.pause().stop().destroy();
			}
			controllers.clear();
		}
	}
}
