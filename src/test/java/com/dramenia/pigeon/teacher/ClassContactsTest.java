/*
 * Runs ClassContactsActivity under Robolectric for classes set up through ClassSetup and
 * ClassService. The helpers find a contact row by its mobile tag with a depth-first search of the
 * window's views, and reach the custom action-bar buttons; AddMembersTest uses actionBar too. The
 * tests cover the order of rows, the call and chat icons, a chat whose lookup fails, edit mode
 * removing a parent and then the teacher leaving, and the pending-request banner. They also check
 * the skip button shown after a class is created.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.teacher.AddParentByMobileActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByMobileActivity;
import com.dramenia.pigeon.activities.teacher.ClassContactsActivity;
import com.dramenia.pigeon.activities.teacher.ConfirmRequestsActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's class contacts: teachers and parents, call, chat, add buttons, edit mode and the request banner. */
@RunWith(RobolectricTestRunner.class)
public class ClassContactsTest {

	/**
	 * A teacher known only by mobile, the form joinClass takes to add a teacher by number.
	 */
	static Teacher teacher(String mobile) {
		Teacher teacher = new Teacher();
		teacher.setMobile(mobile);
		return teacher;
	}

	/** The row of a contact: its view is tagged with the mobile. */
	static View row(Activity activity, String mobile) {
		View found = find(activity.getWindow().getDecorView(), mobile);
		// Fails with the screen's text in the message, so a missing row shows what was there
		// instead.
		if (found == null) {
			throw new AssertionError("no row for " + mobile + " in\n" + StandIn.screen(activity));
		}
		return found;
	}

	/**
	 * Pre-order depth-first search that returns the first view whose tag equals the string and
	 * which is itself VISIBLE; a parent's visibility is not checked. A null tag never matches,
	 * since equals is called on the argument. It returns null when nothing matches, which the
	 * waitFor conditions read as not yet shown, or as removed.
	 */
	private static View find(View view, String tag) {
		if (tag.equals(view.getTag()) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Looks the id up in the screen's custom action-bar view, where btn_left and btn_right live,
	 * not in the content view.
	 */
	static View actionBar(Activity activity, int id) {
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	@Test
	public void listsTeachersAndParentsAndCallsOrChatsWithThem() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000001", "王老师", "一年级一班学校", "一年级一班");
		// 13600000002 and 13600000003 get accounts and 13600000004 never does, which is what
		// separates the two parent rows below.
		StandIn.signUp("13600000002", ClassSetup.PASSWORD);
		StandIn.signUp("13600000003", ClassSetup.PASSWORD);
		ClassService service = new ClassService();
		service.joinClass(clazz, teacher("13600000002"));
		service.joinClass(clazz, ClassSetup.kidOf(null, "13600000003"));
		service.joinClass(clazz, ClassSetup.kidOf(null, "13600000004"));

		Intent intent = new Intent().putExtra("clazz", clazz);
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class, intent).setup().get();
		// Waiting for the last-joined parent's row means the whole list has been drawn.
		StandIn.waitFor(() -> find(contacts.getWindow().getDecorView(), "13600000004") != null);
		String screen = StandIn.screen(contacts);
		// teachers first (named or by mobile), then the parents, under their two headers
		assertTrue(screen, screen.contains("老师\n") && screen.contains("家长\n"));
		// Teacher rows come before parents: the named creator, then 13600000002 shown by mobile,
		// then the first parent.
		assertTrue(screen, screen.indexOf("王老师") < screen.indexOf("13600000002"));
		assertTrue(screen, screen.indexOf("13600000002") < screen.indexOf("13600000003"));

		// the registered parent gets a chat icon, the number without an account only the phone
		View registered = row(contacts, "13600000003");
		View unregistered = row(contacts, "13600000004");
		// Polled rather than asserted at once, since the icons can change after the row first
		// appears.
		StandIn.waitFor(() -> registered.findViewById(R.id.iv_chat).getVisibility() == View.VISIBLE
				&& unregistered.findViewById(R.id.iv_chat).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, unregistered.findViewById(R.id.iv_phone).getVisibility());
		// The signed-in teacher's own row gets no chat icon.
		assertEquals(View.GONE, row(contacts, "13600000001").findViewById(R.id.iv_chat).getVisibility());

		// The phone icon starts ACTION_CALL straight away, with a tel: URI of the row's mobile.
		unregistered.findViewById(R.id.iv_phone).performClick();
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13600000004", call.getDataString());

		registered.findViewById(R.id.iv_chat).performClick();
		// The chat starts only after background work, so the test waits for a started activity
		// before taking it.
		StandIn.waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13600000003", ((User) chat.getSerializableExtra("user")).getUsername());

		contacts.findViewById(R.id.btn_addParent).performClick();
		assertEquals(AddParentByMobileActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		contacts.findViewById(R.id.btn_addTeacher).performClick();
		Intent add = shadowOf(contacts).getNextStartedActivity();
		assertEquals(AddTeacherByMobileActivity.class.getName(), add.getComponent().getClassName());
		// The clazz extra is passed on to the add screen.
		assertEquals(clazz.getId(), ((Clazz) add.getSerializableExtra("clazz")).getId());
	}

	@Test
	public void aContactWhoseLookupFailsOpensNoChat() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000091", "孙老师", "一年级四班学校", "一年级四班");
		// Seven parents, 13600000092 to 13600000098, so the list runs to position 7 and its end
		// lies off screen.
		for (int i = 2; i <= 8; i++) {
			new ClassService().joinClass(clazz, ClassSetup.kidOf(null, "1360000009" + i));
		}
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class,
				new Intent().putExtra("clazz", clazz)).setup().get();
		ListView list = ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getWrappedList();
		StandIn.waitFor(() -> list.getChildCount() > 0);
		StandIn.settle();
		assertTrue(list.getLastVisiblePosition() < 7); // the last parent is neither shown nor looked up yet

		String url = AppConfig.url;
		// The URL is switched before position 7 is scrolled into view, so that row's lookup, run
		// once the row is shown, fails; switching after the scroll could let the lookup succeed
		// first.
		AppConfig.url = StandIn.closedAddress() + "/v1.1";
		list.setSelection(7);
		StandIn.waitFor(() -> list.getLastVisiblePosition() == 7);
		// Clicks the last child on screen, which after the scroll is position 7, with 7 as both
		// position and id.
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), 7, 7);
		StandIn.settle();
		// Restored before the assertions so later requests read the original URL.
		AppConfig.url = url;
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		// When the lookup fails no chat is opened.
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}

	@Test
	public void editModeRemovesAParentThenLeavesTheClass() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000011", "李老师", "一年级二班学校", "一年级二班");
		ClassService service = new ClassService();
		service.joinClass(clazz, teacher("13600000012"));
		service.joinClass(clazz, ClassSetup.kidOf(null, "13600000013"));

		Intent intent = new Intent().putExtra("clazz", clazz);
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class, intent).setup().get();
		StandIn.waitFor(() -> find(contacts.getWindow().getDecorView(), "13600000013") != null);
		// Outside edit mode no row shows a delete icon.
		assertEquals(View.GONE, row(contacts, "13600000013").findViewById(R.id.iv_delete).getVisibility());

		// The right action-bar button turns edit mode on.
		actionBar(contacts, R.id.btn_right).performClick();
		StandIn.waitFor(() -> row(contacts, "13600000013").findViewById(R.id.iv_delete).getVisibility() == View.VISIBLE);
		row(contacts, "13600000013").findViewById(R.id.iv_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the parent by mobile.
		assertEquals("13600000013将从此班级中移除", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The row is gone once find returns null.
		StandIn.waitFor(() -> find(contacts.getWindow().getDecorView(), "13600000013") == null);
		assertTrue(new ContactService().findParentByClass(clazz.getId()).isEmpty());

		// Deleting the signed-in teacher's own row asks to leave the class rather than to remove a
		// member.
		row(contacts, "13600000011").findViewById(R.id.iv_delete).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出此班级？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(contacts::isFinishing);
		// Only 13600000012 is left as a teacher once the creator has left.
		assertEquals(1, new ContactService().findTeacherByClass(clazz.getId()).size());
	}

	@Test
	public void bannerOfPendingRequestsAndSkipAfterCreatingTheClass() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000021", "赵老师", "一年级三班学校", "一年级三班");
		// 13600000022 files a teacher request for the class as 钱老师; the login then switches back
		// to the class teacher and RequestService reloads, so the banner can count that request.
		StandIn.signUp("13600000022", ClassSetup.PASSWORD);
		UserService.getInstance().login("13600000022", ClassSetup.PASSWORD);
		TeacherRequest request = new TeacherRequest();
		request.setClazz(clazz);
		Teacher applicant = new Teacher();
		applicant.setName("钱老师");
		request.setTeacher(applicant);
		request.submit();
		UserService.getInstance().login("13600000021", ClassSetup.PASSWORD);
		RequestService.getInstance().load();
		RequestService.getInstance().getCountByClass(clazz);

		// isFromCreateClassActivity puts the screen in its after-creation form: the left button
		// hidden and the right one leading on to the main screen.
		Intent intent = new Intent().putExtra("clazz", clazz).putExtra("isFromCreateClassActivity", true);
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class, intent).setup().get();
		View banner = contacts.findViewById(R.id.tv__newjoin);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The count in the banner is the one pending request.
		assertEquals("有1个新加入的老师或家长待审核，去看看>>", ((android.widget.TextView) banner).getText().toString());
		banner.performClick();
		assertEquals(ConfirmRequestsActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

		StandIn.waitFor(() -> find(contacts.getWindow().getDecorView(), "13600000021") != null);
		assertEquals(View.INVISIBLE, actionBar(contacts, R.id.btn_left).getVisibility());
		actionBar(contacts, R.id.btn_right).performClick();
		Intent main = shadowOf(contacts).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.MainTabActivity", main.getAction());
		assertTrue(main.hasCategory(contacts.getPackageName()));
		// The flags must be exactly these two, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
	}
}
