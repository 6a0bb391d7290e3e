package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.teacher.AddParentByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddParentByMobileActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByContactsActivity;
import com.dramenia.pigeon.activities.teacher.AddTeacherByMobileActivity;
import com.dramenia.pigeon.activities.teacher.ClassContactsActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.views.PinYinSelectorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Adding members to a class by mobile or from the phone's contacts, as the teacher's class contacts start them. */
@RunWith(RobolectricTestRunner.class)
public class AddMembersTest {

	/** Opens the class contacts, waits for the list and clicks an add button; returns the screen it starts. */
	private static Intent fromClassContacts(Clazz clazz, String mobile, int button) throws Exception {
		ClassContactsActivity contacts = buildActivity(ClassContactsActivity.class,
				new Intent().putExtra("clazz", clazz)).setup().get();
		StandIn.waitFor(() -> ((StickyListHeadersListView) contacts.findViewById(R.id.lv_contact)).getAdapter() != null);
		contacts.findViewById(button).performClick();
		return shadowOf(contacts).getNextStartedActivity();
	}

	/** Enters a mobile, submits it and returns what the screen then says (dialog, toast or success line). */
	static String submit(Activity screen, String mobile) throws Exception {
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.et_mobile)).setText(mobile);
		screen.findViewById(R.id.btn_submit).performClick();
		String[] said = new String[1];
		StandIn.waitFor(() -> (said[0] = said(screen)) != null);
		screen.findViewById(R.id.tv_showtoast).setVisibility(View.GONE);
		return said[0];
	}

	/** The message of a dialog that shows (not the loading one, which it dismisses), a toast, or the success line. */
	static String said(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				dialog.dismiss();
				return shadowOf((AlertDialog) dialog).getMessage().toString();
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			return ShadowToast.getTextOfLatestToast();
		}
		View line = screen.findViewById(R.id.tv_showtoast);
		return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString() : null;
	}

	@Test
	public void addsParentsAndTeachersByMobile() throws Exception {
		Clazz clazz = ClassContactsTest.teacherWithClass("13600000031", "孙老师", "二年级一班");
		Intent intent = fromClassContacts(clazz, "13600000031", R.id.btn_addParent);
		AddParentByMobileActivity parents = buildActivity(AddParentByMobileActivity.class, intent).setup().get();

		assertEquals("请输入正确的手机号", submit(parents, "1360000003"));
		assertEquals("该手机号已是班级老师", submit(parents, "13600000031"));
		assertEquals("手机号：13600000032添加成功", submit(parents, "13600000032"));
		assertEquals("该家长已在班级中", submit(parents, "13600000032"));
		assertEquals("13600000032", new ContactService().findParentByClass(clazz.getId()).get(0).getMobile());

		intent = fromClassContacts(clazz, "13600000031", R.id.btn_addTeacher);
		AddTeacherByMobileActivity teachers = buildActivity(AddTeacherByMobileActivity.class, intent).setup().get();
		assertEquals("请输入正确的手机号", submit(teachers, "1360000"));
		assertEquals("该手机号已是家长，不能添加为老师", submit(teachers, "13600000032"));
		assertEquals("手机号：13600000033添加成功", submit(teachers, "13600000033"));
		assertEquals(2, new ContactService().findTeacherByClass(clazz.getId()).size());
	}
}
