package com.dramenia.pigeon;

import android.app.Activity;

import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the tests: accounts, schools and classes put into a state through the app's own
 * services, and the screens an activity starts, started for real.
 */
public final class ClassSetup {
	public static final String PASSWORD = "123456";

	/**
	 * A new teacher (password PASSWORD) who creates a class in a new school (POST /classes) and
	 * gives the account the teacher's name; stays logged in.
	 */
	public static Clazz teacherWithClass(String mobile, String name, String schoolName, String className) throws Exception {
		// StandIn.backend() is called first, before the sign-up.
		StandIn.backend();
		StandIn.signUp(mobile, PASSWORD);
		UserService.getInstance().login(mobile, PASSWORD);
		School school = new School();
		school.setName(schoolName);
		// The class's one teacher carries the given name. The account's own name is set
		// afterwards, through the user service.
		Clazz created = new ClassService().createClass(clazz(className, school, name));
		User me = UserService.getInstance().getUser();
		me.setName(name);
		UserService.getInstance().update(me);
		return created;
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

	/** A kid whose one parent is known by the mobile, to add to a class (ClassService.joinClass). */
	public static Kid kidOf(String kidName, String parentMobile) {
		Parent parent = new Parent();
		parent.setMobile(parentMobile);
		Kid kid = new Kid();
		kid.setName(kidName);
		// A changeable list, unlike the singleton it copies.
		kid.setParents(new java.util.ArrayList<>(Collections.singletonList(parent)));
		return kid;
	}

	/**
	 * A new teacher's class to which the number is added before it signs up: as a teacher in the
	 * Teacher app, as the parent of 小宝 in the Parent app. The class teacher stays logged in.
	 */
	public static void addToAClass(String mobile, String classTeacher) throws Exception {
		Clazz clazz = teacherWithClass(classTeacher, "王老师", "实验幼儿园", "一班");
		// Which app runs is read from the package name, as in the tests.
		if (RuntimeEnvironment.getApplication().getPackageName().endsWith("Teacher")) {
			Teacher member = new Teacher();
			member.setMobile(mobile);
			new ClassService().joinClass(clazz, member);
		} else {
			new ClassService().joinClass(clazz, kidOf("小宝", mobile));
		}
	}

	/** A new parent (a mother) asks for a kid to join the class; stays logged in. */
	public static void kidRequest(String mobile, Clazz clazz, String kidName) throws Exception {
		StandIn.signUp(mobile, PASSWORD);
		UserService.getInstance().login(mobile, PASSWORD);
		Parent parent = new Parent();
		parent.setName(kidName + "妈妈");
		parent.setRelationship(Relationship.fromCode("MOTHER"));
		Kid kid = new Kid();
		kid.setName(kidName);
		KidRequest request = new KidRequest();
		request.setRequestedBy(parent);
		request.setKid(kid);
		request.setClazz(clazz);
		// Submitted by the account logged in just above.
		request.submit();
	}

	/** Starts the screen the activity started last. */
	public static Activity next(Activity from) throws Exception {
		// Consumes one started intent; with none left it gets null.
		return StandIn.open(shadowOf(from).getNextStartedActivity());
	}

	/** Waits for the activity to start another screen, then starts that one. */
	public static Activity nextAfterWork(Activity from) throws Exception {
		return StandIn.open(StandIn.started(from));
	}

	/** Taps the action bar's right button. */
	public static void tapRight(Activity activity) {
		// Searching from the decor view also reaches the button in the action bar's custom view.
		activity.getWindow().getDecorView().findViewById(R.id.btn_right).performClick();
	}
}
