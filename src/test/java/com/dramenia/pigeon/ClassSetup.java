package com.dramenia.pigeon;

import android.app.Activity;
import android.content.Intent;

import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the school, class and join-request tests: accounts put into a state through the
 * app's own services, and the screens an activity starts, started for real.
 */
public final class ClassSetup {

	/** A new teacher who creates a class in a new school (POST /classes); stays logged in. */
	public static Clazz teacherWithClass(String mobile, String name, String schoolName, String className) throws Exception {
		StandIn.backend();
		StandIn.signUp(mobile, "pw");
		UserService.getInstance().login(mobile, "pw");
		School school = new School();
		school.setName(schoolName);
		return new ClassService().createClass(clazz(className, school, name));
	}

	public static Clazz clazz(String className, School school, String teacherName) {
		Teacher teacher = new Teacher();
		teacher.setName(teacherName);
		Clazz clazz = new Clazz();
		clazz.setName(className);
		clazz.setSchool(school);
		clazz.setTeachers(Collections.singletonList(teacher));
		return clazz;
	}

	/** A new parent (a mother) asks for a kid to join the class; stays logged in. */
	public static void kidRequest(String mobile, Clazz clazz, String kidName) throws Exception {
		StandIn.signUp(mobile, "pw");
		UserService.getInstance().login(mobile, "pw");
		Parent parent = new Parent();
		parent.setName(kidName + "妈妈");
		parent.setRelationship(Relationship.fromCode("MOTHER"));
		Kid kid = new Kid();
		kid.setName(kidName);
		KidRequest request = new KidRequest();
		request.setRequestedBy(parent);
		request.setKid(kid);
		request.setClazz(clazz);
		request.submit();
	}

	/** Starts the screen an intent names or (by action and category) resolves to in this app. */
	public static Activity start(Intent intent) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		try {
			return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the screen the activity started last. */
	public static Activity next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Waits for the activity to start another screen, then starts that one. */
	public static Activity nextAfterWork(Activity from) throws InterruptedException {
		return start(StandIn.started(from));
	}

	/** Taps the action bar's right button. */
	public static void tapRight(Activity activity) {
		activity.getWindow().getDecorView().findViewById(R.id.btn_right).performClick();
	}
}
