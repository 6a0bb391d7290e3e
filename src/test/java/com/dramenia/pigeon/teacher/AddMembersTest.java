/*
 * Drives the add-parent and add-teacher buttons of ClassContactsActivity under Robolectric, then
 * runs the screen each click starts, built from the intent that click started. fromClassContacts
 * is the shared entry to both paths. The tests check the texts StandIn.submitMobile returns, and
 * the phone-book screens' pinyin sections, letter bar and invite buttons. Each result is read back
 * through ContactService, and StandIn.settle runs after every test.
 */
package com.dramenia.pigeon.teacher;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.teacher.AddParentByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddParentByMobileActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByMobileActivity;
import com.dramenia.pigeon.activities.teacher.ClassContactsActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.views.PinYinSelectorSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Adding members to a class by mobile or from the phone's contacts, as the teacher's class contacts start them. */
@RunWith(RobolectricTestRunner.class)
public class AddMembersTest {

	/** Opens the class contacts, waits for the list and clicks an add button; returns the screen it starts. */
	private static Intent fromClassContacts(Clazz clazz, int button) throws Exception {
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class,
				new Intent().putExtra("clazz", clazz)).setup().get();
		// The button is clicked only once the contact list has an adapter, so the click lands on a
		// screen that has finished setting up its list.
		StandIn.waitFor(() -> ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getAdapter() != null);
		contacts.findViewById(button).performClick();
		// Null when the click started nothing; callers hand the result straight to buildActivity.
		return shadowOf(contacts).getNextStartedActivity();
	}

	@After
	public void settle() throws InterruptedException {
		// Runs whether the test passed or failed, so each test ends with StandIn.settle.
		StandIn.settle();
	}

	@Test
	public void addsParentsAndTeachersByMobile() throws Exception {
		// 13600000031 becomes the class's own teacher, which is why submitting it as a parent
		// below is refused as already a teacher.
		Clazz clazz = ClassSetup.teacherWithClass("13600000031", "孙老师", "二年级一班学校", "二年级一班");
		Intent intent = fromClassContacts(clazz, R.id.btn_addParent);
		AddParentByMobileActivity parents = buildActivity(AddParentByMobileActivity.class, intent).setup().get();

		// Ten digits, one short of the eleven every accepted number has, so the format check
		// rejects it before anything is added.
		assertEquals("请输入正确的手机号", StandIn.submitMobile(parents, "1360000003"));
		assertEquals("该手机号已是班级老师", StandIn.submitMobile(parents, "13600000031"));
		assertEquals("手机号：13600000032添加成功", StandIn.submitMobile(parents, "13600000032"));
		// The same number a second time: the first submit added it, and the second reports the
		// parent as already in the class.
		assertEquals("该家长已在班级中", StandIn.submitMobile(parents, "13600000032"));
		assertEquals("13600000032", new ContactService().findParentByClass(clazz.getId()).get(0).getMobile());

		intent = fromClassContacts(clazz, R.id.btn_addTeacher);
		AddTeacherByMobileActivity teachers = buildActivity(AddTeacherByMobileActivity.class, intent).setup().get();
		// Seven digits, rejected the same way on the teacher screen.
		assertEquals("请输入正确的手机号", StandIn.submitMobile(teachers, "1360000"));
		// 13600000032 was just added as a parent, so it can't also join as a teacher.
		assertEquals("该手机号已是班级家长", StandIn.submitMobile(teachers, "13600000032"));
		assertEquals("手机号：13600000033添加成功", StandIn.submitMobile(teachers, "13600000033"));
		// Two teachers: the class's creator and 13600000033.
		assertEquals(2, new ContactService().findTeacherByClass(clazz.getId()).size());

		String url = AppConfig.url;
		// With the base URL on StandIn.closedAddress() the submit can't reach the server and
		// returns the network-failure text; the static URL is put back at once because every later
		// request reads it.
		AppConfig.url = StandIn.closedAddress() + "/v1.1";
		assertEquals("网络连接失败，请检查网络后重试", StandIn.submitMobile(teachers, "13600000034"));
		AppConfig.url = url;
	}

	/**
	 * Taps the letter bar at the centre of slot index, with the bar's height split into 27 equal
	 * slots: at a height of 540 each slot is 20 px, and index 11 gives y = 11.5 × 20 = 230. The
	 * test uses 11 for L and 22 for W, counting A as 0; a down and an up at the same point, x = 5,
	 * make the tap.
	 */
	public static void touchLetter(PinYinSelectorSeekBar bar, int index) {
		float y = (index + 0.5f) * bar.getHeight() / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void addsFromThePhoneBookGroupedByPinyin() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000041", "周老师", "二年级二班学校", "二年级二班");
		// 13600000102 joins as a parent before the phone book is read, so 李娜's row later shows as
		// already in the class.
		new ClassService().joinClass(clazz, ClassSetup.kidOf(null, "13600000102"));
		// Name and number pairs: 王芳's number carries a country code and dashes, 8号楼王阿姨 starts with
		// a digit, and 单位座机 has a landline number; the expected sections below show how each is
		// treated.
		StandIn.phoneBook("张伟", "13600000101", "李娜", "13600000102", "王芳", "+86 136-0000-0103",
				"刘洋", "13600000104", "陈静", "13600000105", "阿杰", "13600000106", "白雪", "13600000107",
				"8号楼王阿姨", "13600000108", "单位座机", "010-12345678");

		AddParentByMobileActivity byMobile = buildActivity(AddParentByMobileActivity.class,
				fromClassContacts(clazz, R.id.btn_addParent)).setup().get();
		// The right action-bar button opens the phone book for a result; its intent is taken from
		// the by-mobile screen's shadow.
		ClassContactsTest.actionBar(byMobile, R.id.btn_right).performClick();
		AddParentByContactsActivity book = buildActivity(AddParentByContactsActivity.class,
				shadowOf(byMobile).getNextStartedActivityForResult().intent).setup().get();
		StickyListHeadersListView list = book.findViewById(R.id.lv_contact);
		StandIn.waitFor(() -> list.getAdapter() != null);
		// pinyin order, one section per initial, the landline left out, "#" last
		assertEquals("A:阿杰 B:白雪 C:陈静 L:李娜 L:刘洋 W:王芳 Z:张伟 #:8号楼王阿姨", StandIn.sections(list));

		// the letter bar jumps to a section: "L" shows 李娜, already in the class; "W" shows 王芳 with her number as dialled
		StandIn.waitFor(() -> list.getLastVisiblePosition() >= 0);
		// Only rows 0 to 2 are in view at first, so the L section is reached only through the
		// letter bar.
		assertTrue(list.getLastVisiblePosition() < 3);
		touchLetter(book.findViewById(R.id.py_seekbar), 11);
		assertEquals(View.VISIBLE, StandIn.contactRow(book, "李娜").findViewById(R.id.tv_invite).getVisibility());
		touchLetter(book.findViewById(R.id.py_seekbar), 22);
		View wang = StandIn.contactRow(book, "王芳");
		assertEquals("13600000103", ((TextView) wang.findViewById(R.id.tv_phone_number)).getText().toString());
		wang.findViewById(R.id.tv_invite_button).performClick();
		StandIn.waitFor(() -> wang.findViewById(R.id.tv_invite).getVisibility() == View.VISIBLE);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Two parents now: 李娜, who joined at the start, and 王芳.
		assertEquals(2, new ContactService().findParentByClass(clazz.getId()).size());

		AddTeacherByMobileActivity teacherByMobile = buildActivity(AddTeacherByMobileActivity.class,
				fromClassContacts(clazz, R.id.btn_addTeacher)).setup().get();
		ClassContactsTest.actionBar(teacherByMobile, R.id.btn_right).performClick();
		AddTeacherByContactsActivity teachers = buildActivity(AddTeacherByContactsActivity.class,
				shadowOf(teacherByMobile).getNextStartedActivityForResult().intent).setup().get();
		StandIn.waitFor(() -> ((StickyListHeadersListView) teachers.findViewById(R.id.lv_contact)).getAdapter() != null);
		View bai = StandIn.contactRow(teachers, "白雪");
		bai.findViewById(R.id.tv_invite_button).performClick();
		StandIn.waitFor(() -> bai.findViewById(R.id.tv_invite).getVisibility() == View.VISIBLE);
		// The new teacher comes second in the class's teacher list, after the creator.
		assertEquals("13600000107", new ContactService().findTeacherByClass(clazz.getId()).get(1).getMobile());
	}
}
