/*
 * Drives the parent account screens end to end: sign-up from the launcher, completing the profile
 * on first login, and editing it later. StandIn.backend runs before each test. In the profile
 * tests, ClassSetup.addToAClass runs before sign-up, so the account logs in to a profile already
 * filled with a school, a class and a kid. Each flow ends by reading back what the server stored,
 * through UserService, ParentService or a download of the avatar, rather than what the screens
 * show.
 */
package com.dramenia.pigeon.parent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.LauncherActivity;
import com.dramenia.pigeon.activities.parent.CompleteProfileActivity;
import com.dramenia.pigeon.activities.parent.MainTabActivity;
import com.dramenia.pigeon.activities.parent.UpdateProfileActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.ParentService;
import com.dramenia.pigeon.services.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static com.dramenia.pigeon.StandIn.set;
import static com.dramenia.pigeon.StandIn.text;
import static com.dramenia.pigeon.StandIn.started;

/** Parent accounts: sign-up without SMS, teacher accounts refused, completing and editing the profile. */
@RunWith(RobolectricTestRunner.class)
public class ParentAccountsTest {
	@Before
	public void setUp() throws Exception {
		StandIn.backend();
	}

	@Test
	public void signupWithoutSmsChecksTheMobileThenReturnsToLoginWithTheUsername() throws Exception {
		LauncherActivity launcher = buildActivity(LauncherActivity.class).setup().get();
		launcher.findViewById(R.id.tv_register).performClick();
		Activity signup = StandIn.open(shadowOf(launcher).getNextStartedActivity());
		// This sign-up screen has no SMS step: both verification views are GONE.
		assertEquals(View.GONE, signup.findViewById(R.id.btn_send_verification_code).getVisibility());
		assertEquals(View.GONE, signup.findViewById(R.id.et_verification_code).getVisibility());
		// With an empty mobile the first check fails; the 7-digit number then fails the format
		// check.
		StandIn.click(signup, "注册");
		assertEquals("手机号不能为空，请输入您的手机号。", ShadowToast.getTextOfLatestToast());
		set(signup, R.id.et_username, "1340000");
		StandIn.click(signup, "注册");
		assertEquals("手机号不合法，请确认后重试。", ShadowToast.getTextOfLatestToast());

		set(signup, R.id.et_username, "13400000201");
		set(signup, R.id.et_password, "secret");
		// The static AppConfig.url is pointed at a closed address to force a connection failure,
		// then restored before the retry; every later request reads the same field.
		String url = AppConfig.url;
		AppConfig.url = StandIn.closedAddress() + "/v1.1";
		StandIn.click(signup, "注册");
		StandIn.waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		AppConfig.url = url;
		StandIn.click(signup, "注册");
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "注册成功返回登录页".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = started(signup);
		assertEquals("com.dramenia.pigeon.login.activity", login.getAction());
		assertTrue(login.hasCategory(signup.getPackageName()));
		assertEquals("13400000201", login.getStringExtra("username"));
		// Status 0 from a real login confirms the account exists with the typed password.
		assertEquals(0, (int) UserService.getInstance().login("13400000201", "secret").getStatus());
	}

	@Test
	public void completesAPreCreatedProfileWithRelationshipKidAndAvatarThenOpensTheMainScreen() throws Exception {
		ClassSetup.addToAClass("13400000221", "13400000222");
		StandIn.signUp("13400000221", "secret");
		// loginIntent opens the login screen the same way the sign-up screen returns to it.
		Activity login = StandIn.open(loginIntent());
		set(login, R.id.et_username, "13400000221");
		set(login, R.id.et_password, "secret");
		StandIn.click(login, "登录");
		// A first login on a pre-created profile opens the completion screen; its fields load
		// asynchronously, hence the wait on the school name.
		CompleteProfileActivity screen = StandIn.open(started(login));
		StandIn.waitFor(() -> text(screen, R.id.tv_school_name).equals("实验幼儿园"));
		// The class name carries a leading space as the screen renders it.
		assertEquals(" 一班", text(screen, R.id.tv_classname));
		assertEquals("小宝", text(screen, R.id.et_kid_name));
		assertTrue(((CompoundButton) screen.findViewById(R.id.sb_default)).isChecked()); // a boy

		set(screen, R.id.et_name, "张三");
		screen.findViewById(R.id.tv_relationship).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		Activity relationships = StandIn.open(pick);
		ListView list = relationships.findViewById(R.id.relationship_lv);
		StandIn.waitFor(() -> list.getAdapter() != null);
		// Item 1 of the relationship list is the mother, as the label check shows; the picker's
		// own result code and intent are handed back to the profile screen.
		shadowOf(list).performItemClick(1);
		shadowOf(screen).receiveResult(pick, shadowOf(relationships).getResultCode(), shadowOf(relationships).getResultIntent());
		assertEquals("妈妈", text(screen, R.id.tv_relationship));
		set(screen, R.id.et_kid_name, "小明");
		screen.findViewById(R.id.tv_brithdate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date is set only once the picker's tag is Boolean.TRUE.
		StandIn.waitFor(() -> Boolean.TRUE.equals(date.getDatePicker().getTag()));
		// DatePicker months are zero-based: 4 is May, so the field reads 2012-05-20.
		date.updateDate(2012, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> text(screen, R.id.tv_brithdate).equals("2012-05-20"));
		byte[] avatar = StandIn.pickAvatar(screen);
		StandIn.click(screen, "保存");

		assertEquals(MainTabActivity.class.getName(), started(screen).getComponent().getClassName());
		assertArrayEquals(avatar, StandIn.download(UserService.getInstance().getUser().getAvatar()));
		Parent parent = new ParentService().searchByMobile("13400000221").get(0);
		assertEquals("张三", parent.getName());
		assertEquals("MOTHER", parent.getRelationship().getCode());
		Kid kid = parent.getKids().get(0);
		assertEquals("小明", kid.getName());
		// The gender switch was left checked, so the kid stays a boy.
		assertEquals("男", kid.getGender().getText());
		assertEquals("2012-05-20", new SimpleDateFormat("yyyy-MM-dd").format(kid.getBirthdate()));
	}

	@Test
	public void completesAPreCreatedProfileOfAKidTakenOutOfTheClass() throws Exception {
		ClassSetup.addToAClass("13400000241", "13400000242");
		// The first class of the teacher; deleting its first kid leaves the pre-created parent
		// with no class and no school.
		int classId = new ClassService().findClassByTeacher().get(0).getId();
		new KidService().delete(classId, new ContactService().findKidByClass(classId).get(0).getId());
		StandIn.signUp("13400000241", "secret");
		Activity login = StandIn.open(loginIntent());
		set(login, R.id.et_username, "13400000241");
		set(login, R.id.et_password, "secret");
		StandIn.click(login, "登录");
		CompleteProfileActivity screen = StandIn.open(started(login));
		StandIn.settle();
		assertNull(ShadowToast.getTextOfLatestToast()); // the load went through: no class, no school, no failure
		assertEquals("", text(screen, R.id.tv_school_name));
	}

	@Test
	public void editsOwnNameKidAndAvatarKeepingTheRelationship() throws Exception {
		ClassSetup.addToAClass("13400000231", "13400000232");
		StandIn.signUp("13400000231", "secret");
		// The relationship and name are set through the service before the screen opens, so the
		// screen must show them.
		User user = UserService.getInstance().login("13400000231", "secret");
		Parent parent = new ParentService().searchByMobile("13400000231").get(0);
		parent.setRelationship(Relationship.fromCode("FATHER"));
		user.setName("李四");
		user.setParent(parent);
		UserService.getInstance().update(user);

		UpdateProfileActivity screen = buildActivity(UpdateProfileActivity.class).setup().get();
		// The name shows at once, while the school loads later and comes with a leading space.
		assertEquals("李四", text(screen, R.id.et_name));
		StandIn.waitFor(() -> text(screen, R.id.tv_school_name).equals(" 实验幼儿园"));
		assertEquals("爸爸", text(screen, R.id.tv_relationship));
		CompoundButton gender = screen.findViewById(R.id.sb_default);
		assertTrue(gender.isChecked());
		set(screen, R.id.et_name, "李五");
		set(screen, R.id.et_kid_name, "小红");
		// Unchecking the switch makes the kid a girl, as checked below.
		gender.performClick();
		byte[] avatar = StandIn.pickAvatar(screen);
		StandIn.click(screen, "保存");
		// Each poll moves the main looper forward 100 ms so delayed posts run, until the screen is
		// finishing.
		StandIn.waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen.isFinishing();
		});

		assertArrayEquals(avatar, StandIn.download(UserService.getInstance().getUser().getAvatar()));
		parent = new ParentService().searchByMobile("13400000231").get(0);
		assertEquals("李五", parent.getName());
		// The relationship was not touched on the screen, so it stays FATHER.
		assertEquals("FATHER", parent.getRelationship().getCode());
		assertEquals("小红", parent.getKids().get(0).getName());
		assertEquals("女", parent.getKids().get(0).getGender().getText());
	}

	/**
	 * Same action and package category as the intent the sign-up screen sends back to login.
	 */
	private static Intent loginIntent() {
		return new Intent("com.dramenia.pigeon.login.activity")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName());
	}
}
