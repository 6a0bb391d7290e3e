package com.dramenia.pigeon.teacher;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.teacher.AddMemberActivity;
import com.dramenia.pigeon.activities.teacher.AddParentByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddParentByMobileActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByMobileActivity;
import com.dramenia.pigeon.activities.teacher.ClassContactsActivity;
import com.dramenia.pigeon.activities.teacher.PhoneContactActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.views.PinYinSelectorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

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
		StandIn.waitFor(() -> ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getAdapter() != null);
		contacts.findViewById(button).performClick();
		return shadowOf(contacts).getNextStartedActivity();
	}

	@Test
	public void addsParentsAndTeachersByMobile() throws Exception {
		Clazz clazz = ClassContactsTest.teacherWithClass("13600000031", "孙老师", "二年级一班");
		Intent intent = fromClassContacts(clazz, R.id.btn_addParent);
		AddParentByMobileActivity parents = buildActivity(AddParentByMobileActivity.class, intent).setup().get();

		assertEquals("请输入正确的手机号", StandIn.submitMobile(parents, "1360000003"));
		assertEquals("该手机号已是班级老师", StandIn.submitMobile(parents, "13600000031"));
		assertEquals("手机号：13600000032添加成功", StandIn.submitMobile(parents, "13600000032"));
		assertEquals("该家长已在班级中", StandIn.submitMobile(parents, "13600000032"));
		assertEquals("13600000032", new ContactService().findParentByClass(clazz.getId()).get(0).getMobile());

		intent = fromClassContacts(clazz, R.id.btn_addTeacher);
		AddTeacherByMobileActivity teachers = buildActivity(AddTeacherByMobileActivity.class, intent).setup().get();
		assertEquals("请输入正确的手机号", StandIn.submitMobile(teachers, "1360000"));
		assertEquals("该手机号已是家长，不能添加为老师", StandIn.submitMobile(teachers, "13600000032"));
		assertEquals("手机号：13600000033添加成功", StandIn.submitMobile(teachers, "13600000033"));
		assertEquals(2, new ContactService().findTeacherByClass(clazz.getId()).size());
	}

	static void touchLetter(PinYinSelectorSeekBar bar, int index) {
		float y = bar.getY() + (index + 0.5f) * bar.getHeight() / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void addsFromThePhoneBookGroupedByPinyin() throws Exception {
		Clazz clazz = ClassContactsTest.teacherWithClass("13600000041", "周老师", "二年级二班");
		new ClassService().joinClass(clazz, ClassContactsTest.parentOf("13600000102"));
		StandIn.phoneBook("张伟", "13600000101", "李娜", "13600000102", "王芳", "+86 136-0000-0103",
				"刘洋", "13600000104", "陈静", "13600000105", "阿杰", "13600000106", "白雪", "13600000107",
				"8号楼王阿姨", "13600000108", "单位座机", "010-12345678");

		AddParentByMobileActivity byMobile = buildActivity(AddParentByMobileActivity.class,
				fromClassContacts(clazz, R.id.btn_addParent)).setup().get();
		ClassContactsTest.actionBar(byMobile, R.id.btn_right).performClick();
		AddParentByContactsActivity book = buildActivity(AddParentByContactsActivity.class,
				shadowOf(byMobile).getNextStartedActivityForResult().intent).setup().get();
		StickyListHeadersListView list = book.findViewById(R.id.lv_contact);
		StandIn.waitFor(() -> list.getAdapter() != null);
		// pinyin order, one section per initial, the landline left out, "#" last
		assertEquals("A:阿杰 B:白雪 C:陈静 L:李娜 L:刘洋 W:王芳 Z:张伟 #:8号楼王阿姨", StandIn.sections(list));

		// the letter bar jumps to a section: "L" shows 李娜, already in the class; "W" shows 王芳 with her number as dialled
		StandIn.waitFor(() -> list.getLastVisiblePosition() >= 0);
		assertTrue(list.getLastVisiblePosition() < 3);
		touchLetter(book.findViewById(R.id.py_seekbar), 11);
		assertEquals(View.VISIBLE, StandIn.contactRow(book, "李娜").findViewById(R.id.tv_invite).getVisibility());
		touchLetter(book.findViewById(R.id.py_seekbar), 22);
		View wang = StandIn.contactRow(book, "王芳");
		assertEquals("13600000103", ((TextView) wang.findViewById(R.id.tv_phone_number)).getText().toString());
		wang.findViewById(R.id.tv_invite_button).performClick();
		StandIn.waitFor(() -> wang.findViewById(R.id.tv_invite).getVisibility() == View.VISIBLE);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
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
		assertEquals("13600000107", new ContactService().findTeacherByClass(clazz.getId()).get(1).getMobile());
	}

	@Test
	public void addMemberHubStartsEachAddScreenAndSharesToWeChat() throws Exception {
		Clazz clazz = ClassContactsTest.teacherWithClass("13600000051", "吴老师", "三年级一班");
		ArrayList<Teacher> teachers = new ArrayList<>(new ContactService().findTeacherByClass(clazz.getId()));
		Intent intent = new Intent().putExtra("clazz", clazz).putExtra("teachers", teachers)
				.putExtra("parents", new ArrayList<Parent>());
		AddMemberActivity hub = buildActivity(AddMemberActivity.class, intent).setup().get();

		int[] rows = {R.id.rl_invite_by_mobile, R.id.rl_invite_by_mobile_contacts,
				R.id.rl_invite_teachers_by_mobile, R.id.rl_invite_teachers_by_mobile_contacts};
		Class<?>[] screens = {AddParentByMobileActivity.class, AddParentByContactsActivity.class,
				AddTeacherByMobileActivity.class, AddTeacherByContactsActivity.class};
		for (int i = 0; i < rows.length; i++) {
			hub.findViewById(rows[i]).performClick();
			Intent next = shadowOf(hub).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(clazz.getId(), ((Clazz) next.getSerializableExtra("clazz")).getId());
		}
		// the added-by-mobile screen started from here finds the class teacher in the users it got
		hub.findViewById(R.id.rl_invite_by_mobile).performClick();
		AddParentByMobileActivity byMobile = buildActivity(AddParentByMobileActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup().get();
		assertEquals("该手机号已是班级老师", StandIn.submitMobile(byMobile, "13600000051"));

		// WeChat is not installed here: the SDK refuses the share of the class's request page
		ShadowLog.clear();
		hub.findViewById(R.id.rl_invite_parents_by_wechat).performClick();
		StandIn.waitFor(() -> ShadowLog.getLogsForTag("Pigeon").stream().anyMatch(l -> l.msg.startsWith("WeChat share")));
		String log = ShadowLog.getLogsForTag("Pigeon").stream().filter(l -> l.msg.startsWith("WeChat share"))
				.findFirst().get().msg;
		assertTrue(log, log.startsWith("WeChat share refused: ") && log.contains("/submitrequest.html?username=吴老师"
				+ "&schoolname=三年级一班学校&class=" + clazz.getId() + "&classname=三年级一班"));

		// right after a class is made, Skip opens this app's main screen in a new task
		AddMemberActivity afterCreate = buildActivity(AddMemberActivity.class,
				new Intent(intent).putExtra("request", new TeacherRequest())).setup().get();
		assertEquals(View.VISIBLE, afterCreate.findViewById(R.id.ll_invite_notice).getVisibility());
		ClassContactsTest.actionBar(afterCreate, R.id.btn_right).performClick();
		Intent main = shadowOf(afterCreate).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.MainTabActivity", main.getAction());
		assertTrue(main.hasCategory(afterCreate.getPackageName()));
	}

	@Test
	public void phoneContactScreenMarksTheContactsItIsGiven() throws Exception {
		StandIn.phoneBook("钟丽", "13600000111", "艾米", "13600000112");
		PhoneContactActivity plain = buildActivity(PhoneContactActivity.class).setup().get();
		StandIn.waitFor(() -> ((StickyListHeadersListView) plain.findViewById(R.id.lv_contact)).getAdapter() != null);
		assertEquals("A:艾米 Z:钟丽", StandIn.sections(plain.findViewById(R.id.lv_contact)));
		assertEquals(View.VISIBLE, StandIn.contactRow(plain, "钟丽").findViewById(R.id.tv_invite_button).getVisibility());

		Contact invited = new Contact();
		invited.setMobile("13600000111");
		ArrayList<Contact> given = new ArrayList<>();
		given.add(invited);
		PhoneContactActivity marking = buildActivity(PhoneContactActivity.class,
				new Intent().putExtra("contacts", given)).setup().get();
		View row = StandIn.contactRow(marking, "钟丽");
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_invite).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_invite_button).getVisibility());
		assertEquals(View.VISIBLE, StandIn.contactRow(marking, "艾米").findViewById(R.id.tv_invite_button).getVisibility());
	}
}
