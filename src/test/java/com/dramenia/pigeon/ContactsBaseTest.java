package com.dramenia.pigeon;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dramenia.pigeon.activities.ContactsBaseActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The older class contact list, registered in both apps and started by itself with a class. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBaseTest {

	private static Kid kidOf(String mobile) {
		Parent parent = new Parent();
		parent.setMobile(mobile);
		List<Parent> parents = new ArrayList<>();
		parents.add(parent);
		Kid kid = new Kid();
		kid.setParents(parents);
		return kid;
	}

	@Test
	public void listsTheClassTeachersAndKidsParentsToCallOrChatWith() throws Exception {
		StandIn.backend();
		StandIn.signUp("13600000091", "123456");
		StandIn.signUp("13600000093", "123456");
		UserService.getInstance().login("13600000091", "123456");
		Clazz clazz = new Clazz();
		clazz.setName("五年级一班");
		School school = new School();
		school.setName("五年级一班学校");
		clazz.setSchool(school);
		clazz = new ClassService().createClass(clazz);
		new ClassService().joinClass(clazz, kidOf("13600000093"));
		new ClassService().joinClass(clazz, kidOf("13600000094"));

		ContactsBaseActivity contacts = buildActivity(ContactsBaseActivity.class,
				new Intent().putExtra("clazz", clazz)).setup().get();
		ListView list = ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getWrappedList();
		StandIn.waitFor(() -> list.getChildCount() == 3);
		String screen = StandIn.screen(contacts);
		assertTrue(screen, screen.indexOf("13600000091") < screen.indexOf("13600000093")
				&& screen.indexOf("13600000093") < screen.indexOf("13600000094"));

		View registered = list.getChildAt(1);
		View unregistered = list.getChildAt(2);
		StandIn.waitFor(() -> registered.findViewById(R.id.iv_chat).getVisibility() == View.VISIBLE
				&& unregistered.findViewById(R.id.iv_chat).getVisibility() == View.INVISIBLE);
		unregistered.findViewById(R.id.iv_phone).performClick();
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13600000094", call.getDataString());

		list.performItemClick(registered, 1, 1);
		StandIn.waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent chat = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13600000093", ((User) chat.getSerializableExtra("user")).getUsername());
	}
}
