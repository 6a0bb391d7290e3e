/*
 * Robolectric tests that drive the teacher screens for finding or creating a school, creating a
 * class, joining it and managing the class list, then check the outcome both on screen and through
 * ClassService. Each test logs in through UserService before opening screens or calling
 * ClassService, whose findClassByTeacher takes no teacher argument. Two private helpers chain the
 * shared start of the create flow: pickSchool opens the school picker on a search that finds
 * nothing, and createSchool goes from that empty result through the school form to the following
 * screen, which the tests expect to be the class form.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.teacher.ClassContactsActivity;
import com.dramenia.pigeon.activities.teacher.CreateClassActivity;
import com.dramenia.pigeon.activities.teacher.CreateSchoolActivity;
import com.dramenia.pigeon.activities.teacher.JoinClassProfileActivity;
import com.dramenia.pigeon.activities.teacher.MyClassListActivity;
import com.dramenia.pigeon.activities.teacher.PickClassActivity;
import com.dramenia.pigeon.activities.teacher.PickSchoolActivity;
import com.dramenia.pigeon.activities.teacher.UpdateClassProfileActivity;
import com.dramenia.pigeon.activities.teacher.UpdateSchoolProfileActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.dramenia.pigeon.ClassSetup.clazz;
import static com.dramenia.pigeon.ClassSetup.kidRequest;
import static com.dramenia.pigeon.ClassSetup.next;
import static com.dramenia.pigeon.ClassSetup.tapRight;
import static com.dramenia.pigeon.ClassSetup.teacherWithClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Teacher app: creating schools and classes (with and without the map), and the class list. */
@RunWith(RobolectricTestRunner.class)
public class SchoolsAndClassesTest {

	/**
	 * Opens the school picker for the given request, types the search and waits for the no-result
	 * panel; callers pass names no school has yet, because the create-school link used by
	 * createSchool sits on that panel.
	 */
	private static Activity pickSchool(TeacherRequest request, String search) throws Exception {
		Activity pickSchool = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), PickSchoolActivity.class)
				.putExtra("request", request));
		((EditText) pickSchool.findViewById(R.id.et_search)).setText(search);
		StandIn.waitFor(() -> pickSchool.findViewById(R.id.ll_no_result).isShown());
		return pickSchool;
	}

	/**
	 * Follows the create link from an empty search, fills province, city and address, confirms and
	 * returns the next screen. The school name is never typed here: the first test finds the
	 * search text as the school name on the class form and in the stored class.
	 */
	private static Activity createSchool(Activity pickSchool) throws Exception {
		pickSchool.findViewById(R.id.tv_create_school).performClick();
		Activity createSchool = next(pickSchool);
		assertEquals(CreateSchoolActivity.class, createSchool.getClass());
		((EditText) createSchool.findViewById(R.id.et_province)).setText("北京市");
		((EditText) createSchool.findViewById(R.id.et_city)).setText("北京市");
		((EditText) createSchool.findViewById(R.id.et_address)).setText("东城区一号");
		tapRight(createSchool);
		return next(createSchool);
	}

	@Test
	public void newTeacherCreatesASchoolThenAClassAndJoinsIt() throws Exception {
		StandIn.backend();
		StandIn.signUp("13500000201", ClassSetup.PASSWORD);
		UserService.getInstance().login("13500000201", ClassSetup.PASSWORD);
		Activity pickSchool = pickSchool(new TeacherRequest(), "彩虹幼儿园");
		Activity createClass = createSchool(pickSchool);
		assertEquals(CreateClassActivity.class, createClass.getClass());
		// The class form shows the school name carried over from the picker's search text.
		assertTrue(StandIn.screen(createClass).contains("创建新班级\n彩虹幼儿园\n"));
		((EditText) createClass.findViewById(R.id.et_classname)).setText("中一班");
		tapRight(createClass);

		Activity join = next(createClass);
		assertEquals(JoinClassProfileActivity.class, join.getClass());
		assertTrue(StandIn.screen(join).contains("班级\n中一班\n幼儿园\n彩虹幼儿园\n"));
		((EditText) join.findViewById(R.id.et_username)).setText("赵老师");
		tapRight(join);
		// Joining finishes asynchronously, so the test waits until an activity has been started
		// before reading its intent.
		StandIn.waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
		Intent contacts = shadowOf(join).getNextStartedActivity();
		assertEquals(ClassContactsActivity.class.getName(), contacts.getComponent().getClassName());
		assertEquals("中一班", ((Clazz) contacts.getSerializableExtra("clazz")).getName());
		// On this path the contacts intent carries the isFromCreateClassActivity flag; the
		// class-only path in the next test sets a CreateClass extra instead.
		assertTrue(contacts.getBooleanExtra("isFromCreateClassActivity", false));
		// The name typed on the join screen ends up as the logged-in teacher's name.
		assertEquals("赵老师", UserService.getInstance().getUser().getTeacher().getName());

		// The account was just signed up, so its only class is the one created here and get(0)
		// picks it.
		Clazz created = new ClassService().findClassByTeacher().get(0);
		assertEquals("中一班", created.getName());
		assertEquals("彩虹幼儿园", created.getSchool().getName());
		assertEquals("北京市", created.getSchool().getCity());
		assertEquals("东城区一号", created.getSchool().getAddress());
	}

	@Test
	public void teacherCreatesAClassInTheSchoolOfTheirClass() throws Exception {
		// The teacher already has 大一班, so the assertions below expect that class at index 0 and
		// the new class at index 1.
		Clazz first = teacherWithClass("13500000211", "钱老师", "月亮幼儿园", "大一班");
		UserService.getInstance().login("13500000211", ClassSetup.PASSWORD);
		TeacherRequest request = new TeacherRequest();
		// With the school set on the request, the flow starts at the class picker of that school
		// and skips the school step.
		request.setSchool(first.getSchool());
		Activity pickClass = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), PickClassActivity.class)
				.putExtra("request", request));
		((EditText) pickClass.findViewById(R.id.et_search)).setText("大二班");
		// 大二班 does not exist in that school yet, so the search ends on the no-result panel that
		// holds the create link.
		StandIn.waitFor(() -> pickClass.findViewById(R.id.ll_no_result).isShown());
		pickClass.findViewById(R.id.tv_create_class).performClick();
		Activity createClass = next(pickClass);
		// The class form is prefilled from the search text, so confirming it unchanged creates
		// 大二班.
		assertEquals("大二班", ((EditText) createClass.findViewById(R.id.et_classname)).getText().toString());
		tapRight(createClass);

		StandIn.waitFor(() -> shadowOf(createClass).peekNextStartedActivity() != null);
		Intent contacts = shadowOf(createClass).getNextStartedActivity();
		assertEquals(ClassContactsActivity.class.getName(), contacts.getComponent().getClassName());
		assertTrue(contacts.getBooleanExtra("CreateClass", false));
		// the create flow is cleared, so Back from the contacts can't lead into it
		int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking keeps only the two flags of interest, so the check passes only when both are set
		// and ignores any others: with NEW_TASK alone the masked value would be NEW_TASK and
		// differ from clear.
		assertEquals(clear, contacts.getFlags() & clear);
		List<Clazz> mine = new ClassService().findClassByTeacher();
		assertEquals("大二班", mine.get(1).getName());
		// The new class must reuse the existing school's id rather than a second school of the
		// same name.
		assertEquals(first.getSchool().getId(), mine.get(1).getSchool().getId());
	}

	@Test
	public void teacherCreatesAClassInANewSchool() throws Exception {
		teacherWithClass("13500000221", "陈老师", "白云幼儿园", "大一班");
		UserService.getInstance().login("13500000221", ClassSetup.PASSWORD);
		TeacherRequest request = new TeacherRequest(); // as the class list's join button makes it
		request.setTeacher(UserService.getInstance().getUser().getTeacher());
		Activity createClass = createSchool(pickSchool(request, "黑土幼儿园"));
		((EditText) createClass.findViewById(R.id.et_classname)).setText("中一班");
		// Unlike the first test, no join screen is filled in: the activity started from the class
		// form already carries the created class.
		tapRight(createClass);

		StandIn.waitFor(() -> shadowOf(createClass).peekNextStartedActivity() != null);
		Clazz created = (Clazz) shadowOf(createClass).getNextStartedActivity().getSerializableExtra("clazz");
		assertEquals("中一班", created.getName());
		assertEquals("黑土幼儿园", created.getSchool().getName());
		// The address is the one createSchool types for every school; index 1 is the new class
		// after the existing 大一班.
		assertEquals("东城区一号", new ClassService().findClassByTeacher().get(1).getSchool().getAddress());
	}

	@Test
	public void myClassesShowNewRequestsAndEditClassesAndSchool() throws Exception {
		Clazz first = teacherWithClass("13500000241", "郑老师", "蓝天幼儿园", "大一班");
		new ClassService().createClass(first.getSchool(), clazz("大二班", null, "郑老师"));
		// The pending kid request for the first class is what gives it the 新加入 badge with the
		// count 1 on the list.
		kidRequest("13500000242", first, "小刚");
		UserService.getInstance().login("13500000241", ClassSetup.PASSWORD);
		RequestService.getInstance().load(); // as the main screen does
		Activity list = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
		StickyListHeadersListView classes = list.findViewById(R.id.lv_myclass);
		// Waits until the adapter is set and three rows are listed: the two classes and the 加入新班级
		// row.
		StandIn.waitFor(() -> classes.getAdapter() != null && classes.getListChildCount() == 3);
		assertTrue(StandIn.screen(list).startsWith("大一班\n郑老师\n新加入\n1\n>\n蓝天幼儿园\n大二班\n郑老师\n>\n+ 加入新班级\n"));

		tapRight(list); // 编缉
		// In edit mode row 1 is 大二班, which the dialog message confirms before the delete is
		// accepted.
		StandIn.waitFor(() -> classes.getListChildCount() == 3);
		classes.getListChildAt(1).findViewById(R.id.iv_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("大二班内所有老师和家长将被移除", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the class leaves one class row and the join row.
		StandIn.waitFor(() -> classes.getListChildCount() == 2);

		tapRight(list);
		StandIn.waitFor(() -> classes.getListChildCount() == 2);
		// Row 0 is now the remaining 大一班, whose modify button opens the class rename screen.
		classes.getListChildAt(0).findViewById(R.id.btn_modify).performClick();
		Activity renameClass = next(list);
		assertEquals(UpdateClassProfileActivity.class, renameClass.getClass());
		((EditText) renameClass.findViewById(R.id.et_classname)).setText("大班");
		tapRight(renameClass);
		StandIn.waitFor(renameClass::isFinishing);

		// The school's modify link is looked up on the first child of the wrapped list rather than
		// through getListChildAt.
		classes.getWrappedList().getChildAt(0).findViewById(R.id.tv_modify).performClick();
		Activity renameSchool = next(list);
		assertEquals(UpdateSchoolProfileActivity.class, renameSchool.getClass());
		// The school screen reports one class because 大二班 was deleted above; the count is loaded
		// after the screen opens.
		StandIn.waitFor(() -> StandIn.screen(renameSchool).contains("当前共有1个班级"));
		((EditText) renameSchool.findViewById(R.id.et_school_name)).setText("蓝天实验幼儿园");
		tapRight(renameSchool);
		StandIn.waitFor(renameSchool::isFinishing);

		List<Clazz> mine = new ClassService().findClassByTeacher();
		// After the delete the teacher keeps one class, which must carry both the class and the
		// school rename.
		assertEquals(1, mine.size());
		assertEquals("大班", mine.get(0).getName());
		assertEquals("蓝天实验幼儿园", mine.get(0).getSchool().getName());
	}
}
