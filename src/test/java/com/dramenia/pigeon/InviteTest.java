/*
 * Inviting people by SMS from each app's invite screen. openInvite builds that app's
 * InviteActivity. Each test taps an entry, checks the intent it started and builds the next screen
 * from that intent. sent reads the invitations StandIn.backend recorded, keeping only the test's
 * own number prefix and formatting each as "invitee mobile". Each test signs up two accounts and
 * logs in as the first; the second is the already registered number.
 */
package com.dramenia.pigeon;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dramenia.pigeon.activities.InviteActivity;
import com.dramenia.pigeon.activities.InviteByMobileActivity;
import com.dramenia.pigeon.activities.InviteParentByContactsActivity;
import com.dramenia.pigeon.activities.InviteParentByMobileActivity;
import com.dramenia.pigeon.activities.InviteTeacherByContactsActivity;
import com.dramenia.pigeon.activities.InviteTeacherByMobileActivity;
import com.dramenia.pigeon.activities.PhoneContactActivity;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.teacher.AddMembersTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting people to the app by SMS, from the invite screen each app's main screen opens: parents
 * in the Parent app, teachers in the Teacher app.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/** The invite screen the app's main screen opens. */
	private static InviteActivity openInvite(boolean teacher) {
		// The Teacher app opens the InviteActivity subclass from the teacher package; the Parent
		// app opens the base class itself.
		Class<? extends InviteActivity> screen = teacher ? com.dramenia.pigeon.activities.teacher.InviteActivity.class
				: InviteActivity.class;
		return buildActivity(screen).setup().get();
	}

	/** The invitation SMS the stand-in sent to numbers that start with prefix, as "invitee mobile". */
	private static List<String> sent(String prefix) throws Exception {
		List<String> out = new ArrayList<>();
		for (JsonObject sms : StandIn.backend().invitations()) {
			String mobile = sms.get("inviteeMobile").getAsString();
			// Filtering by prefix keeps other tests' invitations out: prefix 1360000006 matches
			// only 13600000060 to 13600000069. The "invitee" field holds the kind of invitation,
			// teacher or parent.
			if (mobile.startsWith(prefix)) {
				out.add(sms.get("invitee").getAsString() + " " + mobile);
			}
		}
		return out;
	}

	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Test
	public void invitesByMobileButNotAnInvalidOrRegisteredNumber() throws Exception {
		StandIn.backend();
		StandIn.signUp("13600000061", "123456");
		StandIn.signUp("13600000062", "123456");
		UserService.getInstance().login("13600000061", "123456");
		boolean teacher = RuntimeEnvironment.getApplication().getPackageName().endsWith("Teacher");

		InviteActivity invite = openInvite(teacher);
		// Only the section for the app's own kind of invitee is visible.
		assertEquals(teacher ? View.GONE : View.VISIBLE, invite.findViewById(R.id.ll_invite_parent).getVisibility());
		assertEquals(teacher ? View.VISIBLE : View.GONE, invite.findViewById(R.id.ll_invite_teacher).getVisibility());
		assertEquals(View.GONE, invite.findViewById(R.id.rl_invite_parents_by_wechat).getVisibility()); // bound only by AddMemberActivity
		invite.findViewById(teacher ? R.id.rl_invite_teachers_by_mobile : R.id.rl_invite_by_mobile).performClick();
		Intent next = shadowOf(invite).getNextStartedActivity();
		Class<? extends InviteByMobileActivity> byMobileClass = teacher ? InviteTeacherByMobileActivity.class
				: InviteParentByMobileActivity.class;
		assertEquals(byMobileClass.getName(), next.getComponent().getClassName());
		InviteByMobileActivity byMobile = buildActivity(byMobileClass, next).setup().get();

		// The first number has ten digits and is refused as invalid. The registered 13600000062
		// gets the same reply as a number already invited.
		assertEquals("请输入正确的手机号", StandIn.submitMobile(byMobile, "1360000006"));
		assertEquals("该手机号已邀请", StandIn.submitMobile(byMobile, "13600000062"));
		// 13600000063 is accepted once, and a second try is refused. In the end exactly one SMS
		// went out, to 13600000063, for this app's kind of invitee.
		assertEquals("手机号：13600000063邀请成功", StandIn.submitMobile(byMobile, "13600000063"));
		assertEquals("该手机号已邀请", StandIn.submitMobile(byMobile, "13600000063"));
		assertEquals(List.of((teacher ? "teacher" : "parent") + " 13600000063"), sent("1360000006"));

		// "通讯录" opens the contacts of the same kind of invitation
		byMobile.getActionBar().getCustomView().findViewById(R.id.btn_right).performClick();
		// The contacts screen is started for a result, so it is read from the for-result queue.
		assertEquals((teacher ? InviteTeacherByContactsActivity.class : InviteParentByContactsActivity.class).getName(),
				shadowOf(byMobile).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void invitesFromThePhoneBookMarkingRegisteredNumbers() throws Exception {
		StandIn.backend();
		StandIn.signUp("13600000071", "123456");
		StandIn.signUp("13600000072", "123456");
		UserService.getInstance().login("13600000071", "123456");
		// Four phone-book entries are added: one name starting with a digit, one spaced number,
		// and one number already registered.
		StandIn.phoneBook("周杰", "13600000073", "1号门卫", "13600000074", "陈晨", "136 0000 0075", "安娜", "13600000072");
		boolean teacher = RuntimeEnvironment.getApplication().getPackageName().endsWith("Teacher");

		InviteActivity invite = openInvite(teacher);
		invite.findViewById(teacher ? R.id.rl_invite_teachers_by_mobile_contacts : R.id.rl_invite_by_mobile_contacts)
				.performClick();
		Intent next = shadowOf(invite).getNextStartedActivity();
		Class<? extends PhoneContactActivity> bookClass = teacher ? InviteTeacherByContactsActivity.class
				: InviteParentByContactsActivity.class;
		assertEquals(bookClass.getName(), next.getComponent().getClassName());
		ActivityController<? extends PhoneContactActivity> controller = buildActivity(bookClass, next).setup();
		PhoneContactActivity book = controller.get();
		StickyListHeadersListView list = book.findViewById(R.id.lv_contact);
		StandIn.waitFor(() -> list.getAdapter() != null);
		// Sections run with # for the name starting with a digit first, then the letters A, C and
		// Z.
		assertEquals("#:1号门卫 A:安娜 C:陈晨 Z:周杰", StandIn.sections(list));

		View registered = StandIn.contactRow(book, "安娜");
		StandIn.waitFor(() -> registered.findViewById(R.id.tv_invite).getVisibility() == View.VISIBLE);
		// A registered contact shows 已加入 and no invite button; the check runs after the
		// registration lookup makes the label visible.
		assertEquals("已加入", ((TextView) registered.findViewById(R.id.tv_invite)).getText().toString());
		assertEquals(View.GONE, registered.findViewById(R.id.tv_invite_button).getVisibility());

		View chen = StandIn.contactRow(book, "陈晨");
		StandIn.waitFor(() -> chen.findViewById(R.id.tv_invite_button).getVisibility() == View.VISIBLE);
		chen.findViewById(R.id.tv_invite_button).performClick();
		StandIn.waitFor(() -> chen.findViewById(R.id.tv_invite).getVisibility() == View.VISIBLE);
		assertEquals("已邀请", ((TextView) chen.findViewById(R.id.tv_invite)).getText().toString());
		assertEquals("邀请成功！", ShadowToast.getTextOfLatestToast());
		// The spaced 136 0000 0075 is invited as 13600000075; the row switches to 已邀请 and a
		// success toast appears.
		assertEquals(List.of((teacher ? "teacher" : "parent") + " 13600000075"), sent("1360000007"));

		// back to this app's main screen
		book.getActionBar().getCustomView().findViewById(R.id.btn_left).performClick();
		Intent main = shadowOf(book).getNextStartedActivity();
		assertEquals("com.dramenia.pigeon.MainTabActivity", main.getAction());
		// Going back starts an intent whose action is the main screen's name and whose category is
		// this app's package.
		assertTrue(main.hasCategory(book.getPackageName()));

		// the screen turns: its letter bar jumps in the list it shows ("Z", the last row)
		PhoneContactActivity turned = controller.recreate().get();
		StickyListHeadersListView rows = turned.findViewById(R.id.lv_contact);
		StandIn.waitFor(() -> rows.getAdapter() != null && rows.getLastVisiblePosition() >= 0);
		// After recreation fewer than four rows are visible, so row 3 is still off screen.
		// Touching letter 25 of the bar, Z, scrolls until row 3 shows.
		assertTrue(rows.getLastVisiblePosition() < 3);
		AddMembersTest.touchLetter(turned.findViewById(R.id.py_seekbar), 25);
		StandIn.waitFor(() -> rows.getLastVisiblePosition() == 3);
	}
}
