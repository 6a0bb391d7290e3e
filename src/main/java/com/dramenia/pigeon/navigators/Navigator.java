/*
 * Base for step-by-step screen routing. Subclasses register one handler per activity class, and
 * navigate runs the handler for the given activity's closest registered class. BaseActivity,
 * registered here, serves as the fallback.
 */
package com.dramenia.pigeon.navigators;

import com.dramenia.pigeon.activities.BaseActivity;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class Navigator implements Serializable {
	public HashMap<Class, ActivityNavigating> navigatings = new HashMap<Class, ActivityNavigating>();

	public abstract static class ActivityNavigating<T> implements Serializable {
		public abstract void navigateFrom(T target);
	}

	public Navigator() {
		this.register(new ActivityNavigating<BaseActivity>() {
			@Override
			public void navigateFrom(BaseActivity target) {
				Navigator.this.navigateFrom(target);
			}
		});
	}

	public void navigate(BaseActivity activity) {
		Class c = activity.getClass();

		// Checks the runtime class first, then each superclass in turn; the first match runs and
		// ends the walk, and no match does nothing.
		while (c != null) {
			if (navigatings.containsKey(c)) {
				navigatings.get(c).navigateFrom(activity);
				break;
			}

			c = c.getSuperclass();
		}
	}

	public abstract void navigateFrom(BaseActivity activity);

	@SuppressWarnings("unchecked")
	public <T> Navigator register(ActivityNavigating<T> navigating) {
		// The key is T, read from the anonymous subclass's generic superclass, so T must be a
		// concrete class; registering the same class again replaces its handler.
		ParameterizedType p = (ParameterizedType) navigating.getClass()
				.getGenericSuperclass();
		Type t = p.getActualTypeArguments()[0];
		navigatings.put((Class) t, navigating);
		return this;
	}
}
