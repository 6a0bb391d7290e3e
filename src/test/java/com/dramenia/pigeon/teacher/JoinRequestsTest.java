/*
 * Runs the teacher-app screens for asking to join a class and for confirming requests, under
 * Robolectric, with accounts made by ClassSetup and StandIn. UserService's login decides whose
 * view each step takes, so the tests switch accounts between submitting and confirming.
 * RequestService is a shared singleton whose counts the confirm and main screens read. The join
 * path goes from school search to class list, then to the profile, the success screen and the main
 * screen, each next screen taken from the one before it with ClassSetup's next or nextAfterWork.
 * Other tests cover search after recreation, confirming one of three requests, confirming a
 * request that no longer exists, and the new-request dots on the main tabs.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.TabShadows;
import com.dramenia.pigeon.activities.RequestSuccessActivity;
import com.dramenia.pigeon.activities.teacher.ConfirmRequestsActivity;
import com.dramenia.pigeon.activities.teacher.MainTabActivity;
import com.dramenia.pigeon.activities.teacher.PickClassActivity;
import com.dramenia.pigeon.activities.teacher.PickSchoolActivity;
import com.dramenia.pigeon.activities.teacher.SubmitRequestWithProfileActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.dramenia.pigeon.ClassSetup.kidRequest;
import static com.dramenia.pigeon.ClassSetup.next;
import static com.dramenia.pigeon.ClassSetup.nextAfterWork;
import static com.dramenia.pigeon.ClassSetup.tapRight;
import static com.dramenia.pigeon.ClassSetup.teacherWithClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Teacher app: asking to join a class, and the class's teachers confirming requests. */
@RunWith(RobolectricTestRunner.class)
public class JoinRequestsTest {

	@Test
	public void newTeacherFindsSchoolAndClassAndAsksToJoin() throws Exception {
		// The class this teacher creates is the one the new teacher searches for and joins.
		Clazz clazz = teacherWithClass("13500000101", "王老师", "阳光幼儿园", "大一班");
		StandIn.signUp("13500000102", ClassSetup.PASSWORD);
		UserService.getInstance().login("13500000102", ClassSetup.PASSWORD);
		// as the login screen opens it for an account with no profile yet
		Intent intent = new Intent("com.dramenia.pigeon.PickSchoolActivity").addCategory("com.dramenia.pigeon.Teacher")
				.putExtra("request", new TeacherRequest()).putExtra("isFromLoginActivity", true);
		// Opened by action and category; the class check below confirms which activity answers.
		Activity pickSchool = StandIn.open(intent);
		assertEquals(PickSchoolActivity.class, pickSchool.getClass());

		EditText search = pickSchool.findViewById(R.id.et_search);
		// A search with no match shows the no-result panel, which echoes the typed name.
		search.setText("没有这家");
		StandIn.waitFor(() -> pickSchool.findViewById(R.id.ll_no_result).isShown());
		assertEquals("没有这家", ((TextView) pickSchool.findViewById(R.id.tv_no_result_schoolname)).getText().toString());
		search.setText("阳光");
		ListView schools = pickSchool.findViewById(R.id.lv_schools);
		// Waits for the list to show exactly the one matching school.
		StandIn.waitFor(() -> schools.isShown() && schools.getCount() == 1);
		assertFalse(pickSchool.findViewById(R.id.ll_no_result).isShown());
		shadowOf(schools).performItemClick(0);

		Activity pickClass = next(pickSchool);
		assertEquals(PickClassActivity.class, pickClass.getClass());
		ListView classes = pickClass.findViewById(R.id.lv_classes);
		StandIn.waitFor(() -> classes.getCount() == 1);
		// Each class row shows the class name with its teacher under it.
		assertTrue(StandIn.screen(pickClass).contains("大一班\n王老师"));
		shadowOf(classes).performItemClick(0);

		Activity profile = next(pickClass);
		assertEquals(SubmitRequestWithProfileActivity.class, profile.getClass());
		((EditText) profile.findViewById(R.id.et_username)).setText("李老师");
		// Submits the profile; nextAfterWork takes the success screen, which opens after
		// background work.
		tapRight(profile);
		Activity success = nextAfterWork(profile);
		assertEquals(RequestSuccessActivity.class, success.getClass());
		assertTrue(StandIn.screen(success).startsWith("申请已发送\n请耐心等待审核\n大一班\n阳光幼儿园\n"));

		tapRight(success);
		Intent main = shadowOf(success).getNextStartedActivity();
		// The intent is resolved through the package manager to confirm it reaches
		// MainTabActivity.
		assertEquals(MainTabActivity.class.getName(), success.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		// only this app answers (the Parent app has the same action), and the join flow behind it
		// is cleared, so Back from the main screen can't lead into it
		assertTrue(main.hasCategory("com.dramenia.pigeon.Teacher"));
		int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Only the two clear bits are checked; other flags may be set as well.
		assertEquals(clear, main.getFlags() & clear);

		UserService.getInstance().login("13500000101", ClassSetup.PASSWORD);
		// From the class teacher's account there is exactly one pending request, under the name
		// typed on the profile screen and for this class.
		List<TeacherRequest> pending = new TeacherService().findTeacherRequest();
		assertEquals(1, pending.size());
		assertEquals("李老师", pending.get(0).getTeacher().getName());
		assertEquals(clazz.getId(), pending.get(0).getClazz().getId());
	}

	@Test
	public void theSchoolSearchWorksOnceTheScreenTurns() throws Exception {
		teacherWithClass("13500000141", "吴老师", "向日葵幼儿园", "大一班");
		// recreate() rebuilds the screen as a rotation would; the search must still fill the list
		// afterwards.
		ActivityController<PickSchoolActivity> turned = Robolectric.buildActivity(PickSchoolActivity.class,
				new Intent().putExtra("request", new TeacherRequest())).setup().recreate();
		((EditText) turned.get().findViewById(R.id.et_search)).setText("向日葵");
		ListView schools = turned.get().findViewById(R.id.lv_schools);
		StandIn.waitFor(() -> schools.isShown() && schools.getCount() == 1);
	}

	@Test
	public void confirmingOneOfSeveralRequestsLeavesTheOthersPending() throws Exception {
		Clazz clazz = teacherWithClass("13500000111", "周老师", "花园幼儿园", "小一班");
		// Two parent requests and one teacher request, all for the same class.
		kidRequest("13500000112", clazz, "小明");
		kidRequest("13500000113", clazz, "小红");
		StandIn.signUp("13500000114", ClassSetup.PASSWORD);
		UserService.getInstance().login("13500000114", ClassSetup.PASSWORD);
		TeacherRequest byTeacher = new TeacherRequest();
		byTeacher.setTeacher(new Teacher());
		byTeacher.getTeacher().setName("吴老师");
		byTeacher.setClazz(clazz);
		byTeacher.submit();

		UserService.getInstance().login("13500000111", ClassSetup.PASSWORD);
		Activity confirm = Robolectric.buildActivity(ConfirmRequestsActivity.class).setup().get();
		ViewPager pages = confirm.findViewById(R.id.vp_confirm_list);
		// Two pages in the pager, with the parents' requests on the first; the unread dot shows
		// requests are pending.
		StandIn.waitFor(() -> pages.getChildCount() == 2 && confirm.findViewById(R.id.iv_unread).isShown());
		ListView kids = pages.getChildAt(0).findViewById(R.id.lv_request);
		assertEquals(2, kids.getCount());
		// Both parent requests and then the teacher's, each still waiting with its confirm button.
		assertTrue(StandIn.screen(confirm).contains("小明妈妈\n(小明的妈妈)\n申请加入:小一班\n[同意]\n小红妈妈\n(小红的妈妈)\n申请加入:小一班\n[同意]\n"
				+ "吴老师\n申请加入:小一班\n[同意]\n"));

		View second = kids.getChildAt(1);
		// Confirms 小红's request, the second row.
		second.findViewById(R.id.tv_confirm).performClick();
		StandIn.waitFor(() -> second.findViewById(R.id.rl_confirmed).isShown());
		assertEquals("周老师", ((TextView) second.findViewById(R.id.tv_confirm_by)).getText().toString());
		// The confirm date is today's date as yyyy-MM-dd, in the test JVM's default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				((TextView) second.findViewById(R.id.tv_confirm_at)).getText().toString());
		assertFalse(second.findViewById(R.id.ll_wait_for_confirm).isShown());
		View first = kids.getChildAt(0);
		assertTrue(first.findViewById(R.id.ll_wait_for_confirm).isShown());
		// rows swapped as a scrolled list recycles them: the confirmed request offers no confirm, the pending one does
		kids.getAdapter().getView(1, first, kids);
		kids.getAdapter().getView(0, second, kids);
		assertFalse(first.findViewById(R.id.tv_confirm).isShown());
		assertTrue(second.findViewById(R.id.tv_confirm).isShown());

		// One parent request is left, 小明's; the total of 2 counts it and the teacher's request.
		StandIn.waitFor(() -> RequestService.getInstance().getKidRequests().size() == 1);
		assertEquals("小明", RequestService.getInstance().getKidRequests().get(0).getKid().getName());
		assertEquals(2, RequestService.getInstance().getAllRequestsCount());
		// The confirmed parent is now the class's first parent contact.
		assertEquals("小红妈妈", new ContactService().findParentByClass(clazz.getId()).get(0).getName());
	}

	@Test
	public void confirmingARequestThatIsGoneShowsTheServersMessage() throws Exception {
		Clazz clazz = teacherWithClass("13500000121", "郑老师", "小溪幼儿园", "小二班");
		// One parent request for the class.
		kidRequest("13500000122", clazz, "小刚");
		UserService.getInstance().login("13500000121", ClassSetup.PASSWORD);
		Activity confirm = Robolectric.buildActivity(ConfirmRequestsActivity.class).setup().get();
		ViewPager pages = confirm.findViewById(R.id.vp_confirm_list);
		StandIn.waitFor(() -> pages.getChildCount() == 2 && confirm.findViewById(R.id.iv_unreadparent).isShown());
		View row = ((ListView) pages.getChildAt(0).findViewById(R.id.lv_request)).getChildAt(0);

		new ClassService().delete(clazz.getId()); // meanwhile the class (and its requests) went away
		row.findViewById(R.id.tv_confirm).performClick();
		// The server's error text arrives as a toast.
		StandIn.waitFor(() -> "申请不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The row stays pending: nothing is marked as confirmed.
		assertFalse(row.findViewById(R.id.rl_confirmed).isShown());
		assertTrue(row.findViewById(R.id.ll_wait_for_confirm).isShown());
	}

	@Test
	@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
	public void aNewRequestReachesTheMainScreenAndItsTabs() throws Exception {
		Clazz clazz = teacherWithClass("13500000131", "何老师", "绿叶幼儿园", "大一班");
		UserService.getInstance().login("13500000131", ClassSetup.PASSWORD);
		RequestService.getInstance().load(); // this teacher's requests (none), not an earlier test's
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Opening the chat and photo tabs creates their activities, so all three tabs, the notify
		// tab included, can be looked up by tag below.
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.main_tab_photo).performClick();
		StandIn.waitFor(() -> true);
		// The main screen's private LocalActivityManager holds the tab activities under their
		// string tags.
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "localActivityManager");
		String[] tags = {main.getString(R.string.notify), main.getString(R.string.chat), main.getString(R.string.photo)};
		for (String tag : tags) {
			// With no requests, no tab shows the dot.
			assertEquals(tag, View.GONE, newRequestDot(tabs.getActivity(tag)).getVisibility());
		}

		kidRequest("13500000132", clazz, "小林");
		// Back in the class teacher's account before RequestService.add.
		UserService.getInstance().login("13500000131", ClassSetup.PASSWORD);
		RequestService.getInstance().add(); // as the REQUEST push does
		// Both the service count and the main screen's badge read 1.
		StandIn.waitFor(() -> RequestService.getInstance().getAllRequestsCount() == 1
				&& ((TextView) main.findViewById(R.id.tv__number)).getText().toString().equals("1"));
		for (String tag : tags) {
			// Each tab's own action bar shows the dot.
			StandIn.waitFor(() -> newRequestDot(tabs.getActivity(tag)).getVisibility() == View.VISIBLE);
		}
	}

	/**
	 * The new-request dot in a tab activity's custom action bar.
	 */
	private static View newRequestDot(Activity tab) {
		return tab.getActionBar().getCustomView().findViewById(R.id.iv_unread);
	}
}
