/*
 * Walks the parent's school search, class pick and profile screens against the backend, then logs
 * in as the teacher to check the stored pending request. The first test starts from the screen the
 * login flow opens for a new account and submits a kid profile. The second test confirms one
 * request, reloads the parent's class list and asks to join a second class in the same school;
 * that request is submitted with no profile step. Logins switch the user UserService acts as, so
 * each test logs back in as whoever the next screen or service call must run as.
 */
package com.dramenia.pigeon.parent;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.PickClassActivity;
import com.dramenia.pigeon.activities.PickSchoolActivity;
import com.dramenia.pigeon.activities.RequestSuccessActivity;
import com.dramenia.pigeon.activities.parent.MyClassListActivity;
import com.dramenia.pigeon.activities.parent.SubmitRequestWithProfileActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.dramenia.pigeon.ClassSetup.clazz;
import static com.dramenia.pigeon.ClassSetup.kidRequest;
import static com.dramenia.pigeon.ClassSetup.next;
import static com.dramenia.pigeon.ClassSetup.nextAfterWork;
import static com.dramenia.pigeon.ClassSetup.tapRight;
import static com.dramenia.pigeon.ClassSetup.teacherWithClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parent app: asking for a kid to join a class, first with the profile, then from the class list. */
@RunWith(RobolectricTestRunner.class)
public class JoinClassParentTest {

	/**
	 * Types the search, taps the only matching school and returns the class picker once it lists
	 * exactly `classes` entries; a search that matches no school or several never meets the
	 * single-school wait.
	 */
	private static Activity pickClassOf(Activity pickSchool, String search, int classes) throws Exception {
		((EditText) pickSchool.findViewById(R.id.et_search)).setText(search);
		ListView schools = pickSchool.findViewById(R.id.lv_schools);
		StandIn.waitFor(() -> schools.isShown() && schools.getCount() == 1);
		shadowOf(schools).performItemClick(0);
		// next returns the activity the school screen started, so the assertion checks that the
		// tap opened the class picker.
		Activity pickClass = next(pickSchool);
		assertEquals(PickClassActivity.class, pickClass.getClass());
		ListView list = pickClass.findViewById(R.id.lv_classes);
		StandIn.waitFor(() -> list.getCount() == classes);
		return pickClass;
	}

	@Test
	public void newParentFindsSchoolAndClassAndAsksWithTheKidsProfile() throws Exception {
		Clazz clazz = teacherWithClass("13500000301", "王老师", "星星幼儿园", "小二班");
		StandIn.signUp("13500000302", ClassSetup.PASSWORD);
		UserService.getInstance().login("13500000302", ClassSetup.PASSWORD);
		// as the login screen opens it for an account with no profile yet
		Activity pickSchool = StandIn.open(new Intent("com.dramenia.pigeon.PickSchoolActivity").addCategory("com.dramenia.pigeon.Parent")
				.putExtra("request", new KidRequest()).putExtra("isFromLoginActivity", true));
		assertEquals(PickSchoolActivity.class, pickSchool.getClass());
		Activity pickClass = pickClassOf(pickSchool, "星星", 1);
		assertTrue(StandIn.screen(pickClass).contains("小二班\n王老师\n找不到班级？请联系老师创建班级\n"));
		shadowOf((ListView) pickClass.findViewById(R.id.lv_classes)).performItemClick(0);
		// peek leaves the intent in place for next() to open as the profile screen.
		assertTrue(shadowOf(pickClass).peekNextStartedActivity().hasCategory("com.dramenia.pigeon.Parent"));

		Activity profile = next(pickClass);
		assertEquals(SubmitRequestWithProfileActivity.class, profile.getClass());
		((EditText) profile.findViewById(R.id.et_name)).setText("张妈妈");
		((EditText) profile.findViewById(R.id.et_kid_name)).setText("张小宝");
		profile.findViewById(R.id.tv_relationship).performClick();
		// Answers the relationship picker directly: its start intent is fed back with result code
		// 11 and a MOTHER relationship, so the picker screen never runs.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), 11,
				new Intent().putExtra("relationship", Relationship.fromCode("MOTHER")));
		// The right action button submits the request; the success screen then lists the class and
		// the school.
		tapRight(profile);
		Activity success = nextAfterWork(profile);
		assertEquals(RequestSuccessActivity.class, success.getClass());
		assertTrue(StandIn.screen(success).startsWith("申请已发送\n请耐心等待审核\n小二班\n星星幼儿园\n"));

		// As the teacher, findKidRequest sees the request the parent just sent; exactly one must
		// be pending.
		UserService.getInstance().login("13500000301", ClassSetup.PASSWORD);
		List<KidRequest> pending = new TeacherService().findKidRequest();
		assertEquals(1, pending.size());
		assertEquals("张小宝", pending.get(0).getKid().getName());
		assertEquals("张妈妈", pending.get(0).getRequestedBy().getName());
		assertEquals("MOTHER", pending.get(0).getRequestedBy().getRelationshipId());
		assertEquals(clazz.getId(), pending.get(0).getClazz().getId());
	}

	@Test
	public void parentSeesTheirClassesAndAsksToJoinAnotherOne() throws Exception {
		Clazz first = teacherWithClass("13500000311", "王老师", "月牙幼儿园", "小一班");
		new ClassService().createClass(first.getSchool(), clazz("小二班", null, "王老师"));
		// Leaves a pending request from this parent for the first class; while it is pending, the
		// list shows its empty view.
		kidRequest("13500000312", first, "李小朋");
		// The controller is kept so the list can be paused and resumed later to make it load
		// again.
		ActivityController<MyClassListActivity> controller = Robolectric.buildActivity(MyClassListActivity.class).setup();
		Activity list = controller.get();
		StandIn.waitFor(() -> list.findViewById(R.id.ll_no_data_result).isShown()); // under review
		UserService.getInstance().login("13500000311", ClassSetup.PASSWORD);
		// The teacher confirms the only pending request.
		new KidService().confirm(new TeacherService().findKidRequest().get(0));

		// The parent is logged back in before the resume so the reload runs as the parent.
		UserService.getInstance().login("13500000312", ClassSetup.PASSWORD);
		controller.pause().resume(); // back on the list once the teacher confirmed
		StickyListHeadersListView classes = list.findViewById(R.id.lv_myclass);
		// Two list children: the confirmed class row and the footer that starts a new join.
		StandIn.waitFor(() -> classes.isShown() && classes.getAdapter() != null && classes.getListChildCount() == 2);
		assertTrue(StandIn.screen(list).startsWith("小一班\n王老师\n>\n月牙幼儿园\n+ 加入新班级\n"));
		classes.getWrappedList().performItemClick(classes.getListChildAt(1), 1, 0); // the footer

		// The footer opens the school search; that school now has two classes.
		Activity pickClass = pickClassOf(next(list), "月牙", 2);
		assertTrue(StandIn.screen(pickClass).contains("小一班\n王老师\n已加入\n小二班\n王老师\n"));
		ListView list2 = pickClass.findViewById(R.id.lv_classes);
		// Position 0 is the joined class and only shows a toast; position 1 is the second class.
		shadowOf(list2).performItemClick(0);
		assertEquals("您已经加入了该班级，不能重复加入！", ShadowToast.getTextOfLatestToast());
		shadowOf(list2).performItemClick(1);
		Activity success = next(pickClass); // the profile is complete: it submits here
		assertEquals(RequestSuccessActivity.class, success.getClass());
		assertTrue(StandIn.screen(success).contains("小二班\n月牙幼儿园\n"));

		// Waits for the progress dialog to close so the request is stored before the login
		// switches to the teacher.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // submitted

		UserService.getInstance().login("13500000311", ClassSetup.PASSWORD);
		// The only pending request is for the second class, because the first one was confirmed
		// earlier.
		KidRequest request = new TeacherService().findKidRequest().get(0);
		assertEquals("小二班", request.getClazz().getName());
		assertEquals("李小朋", request.getKid().getName());
	}
}
