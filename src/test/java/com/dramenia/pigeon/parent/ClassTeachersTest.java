/*
 * Builds a class that holds a registered teacher, a second teacher known only by mobile, and a kid
 * whose parent then signs up and logs in. It then opens the parent's contact list for that class.
 * The test checks that only the two teacher rows show, that the phone button starts a call intent
 * with that row's number, and that tapping the registered teacher's row starts chat with that
 * teacher's account.
 */
package com.dramenia.pigeon.parent;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.parent.ClassContactsActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** A parent's class contacts: the class's teachers only, with call, and chat for registered teachers. */
@RunWith(RobolectricTestRunner.class)
public class ClassTeachersTest {

	@Test
	public void listsTheTeachersToCallOrChatWith() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13600000081", "郑老师", "四年级一班学校", "四年级一班");
		Teacher other = new Teacher();
		other.setMobile("13600000082");
		// This teacher has a mobile but no name and is not signed up here, so the row shows the
		// mobile and has no chat.
		new ClassService().joinClass(clazz, other);
		new ClassService().joinClass(clazz, ClassSetup.kidOf(null, "13600000083"));
		StandIn.signUp("13600000083", "123456");
		UserService.getInstance().login("13600000083", "123456");

		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class,
				new Intent().putExtra("clazz", clazz)).setup().get();
		ListView list = ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getWrappedList();
		// The rows fill in asynchronously; exactly two means the two teachers and nobody else.
		StandIn.waitFor(() -> list.getChildCount() == 2);
		String screen = StandIn.screen(contacts);
		assertTrue(screen, screen.contains("郑老师\n") && screen.contains("13600000082\n"));
		assertFalse(screen, screen.contains("13600000083") || screen.contains("家长")); // no parents, no add buttons

		View registered = list.getChildAt(0);
		View placeholder = list.getChildAt(1);
		// On the row of the teacher with no account the chat icon is INVISIBLE, not GONE.
		StandIn.waitFor(() -> registered.findViewById(R.id.iv_chat).getVisibility() == View.VISIBLE
				&& placeholder.findViewById(R.id.iv_chat).getVisibility() == View.INVISIBLE);
		placeholder.findViewById(R.id.iv_phone).performClick();
		// getNextStartedActivity consumes the call intent, so the intent found after the row click
		// is the chat one.
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13600000082", call.getDataString());

		list.performItemClick(registered, 0, 0);
		// peek waits for the chat intent without consuming it; the get below then takes it.
		StandIn.waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat target is the registered teacher, whose username is their mobile.
		assertEquals("13600000081", ((User) chat.getSerializableExtra("user")).getUsername());
	}
}
