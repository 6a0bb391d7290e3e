/*
 * Robolectric tests for the teacher account screens: sign-up with an SMS code, logging in with a
 * number that a class already holds and completing that profile, and editing the name and avatar,
 * including an upload that fails. setUp calls StandIn.backend() before each test and the @After
 * method calls StandIn.settle() after it, and every test uses its own phone numbers. In the
 * profile tests ClassSetup.addToAClass puts the first number into a class before that number signs
 * up, and the screens then show that class's school.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.activities.LauncherActivity;
import com.dramenia.pigeon.activities.teacher.CompleteProfileActivity;
import com.dramenia.pigeon.activities.teacher.MainTabActivity;
import com.dramenia.pigeon.activities.teacher.UpdateProfileActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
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

/** Teacher accounts: sign-up with an SMS code, parent accounts refused, completing and editing the profile. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAccountsTest {
	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Before
	public void setUp() throws Exception {
		StandIn.backend();
	}

	@Test
	public void signupChecksTheMobileAndTheSmsCodeThenReturnsToLoginWithTheUsername() throws Exception {
		LauncherActivity launcher = buildActivity(LauncherActivity.class).setup().get();
		launcher.findViewById(R.id.tv_register).performClick();
		Activity signup = StandIn.open(shadowOf(launcher).getNextStartedActivity());
		StandIn.click(signup, "注册");
		// An empty number is refused at 注册 before anything else is checked.
		assertEquals("手机号不能为空，请输入您的手机号。", ShadowToast.getTextOfLatestToast());
		set(signup, R.id.et_username, "1340000");
		StandIn.click(signup, "获取验证码");
		// A seven-digit number fails both the code request and the sign-up, each with its own
		// message.
		assertEquals("手机号不正确，请确认输入！", ShadowToast.getTextOfLatestToast());
		StandIn.click(signup, "注册");
		assertEquals("手机号不合法，请确认后重试。", ShadowToast.getTextOfLatestToast());

		set(signup, R.id.et_username, "13400000101");
		StandIn.click(signup, "获取验证码");
		TextView codeButton = signup.findViewById(R.id.btn_send_verification_code);
		StandIn.waitFor(() -> !codeButton.isEnabled()); // the countdown starts once the code came
		assertTrue(codeButton.getText().toString().endsWith("秒后重发"));
		// The code that was sent is read from SignupActivity's private code field by reflection,
		// so the test can type both a wrong and the right one.
		Field field = com.dramenia.pigeon.activities.SignupActivity.class.getDeclaredField("code");
		field.setAccessible(true);
		String code = ((VerificationCode) field.get(signup)).getCode();
		set(signup, R.id.et_password, "secret");
		set(signup, R.id.et_verification_code, code.equals("000000") ? "111111" : "000000");
		StandIn.click(signup, "注册");
		assertEquals("手机短信验证码不正确，请核对后重新输入。", ShadowToast.getTextOfLatestToast());

		set(signup, R.id.et_verification_code, code);
		StandIn.click(signup, "注册");
		// The success dialog appears only once the sign-up call returns, so the test polls for its
		// message.
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "注册成功返回登录页".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = started(signup);
		// The login screen is reached by an implicit intent: this action plus the app's package
		// name as category, with the new number passed as username.
		assertEquals("com.dramenia.pigeon.login.activity", login.getAction());
		assertTrue(login.hasCategory(signup.getPackageName()));
		assertEquals("13400000101", login.getStringExtra("username"));
		// A freshly signed-up account has status 0; the next test expects 1 once the profile is
		// completed.
		assertEquals(0, (int) UserService.getInstance().login("13400000101", "secret").getStatus());
	}

	@Test
	public void completesAPreCreatedProfileWithNameAndAvatarThenOpensTheMainScreen() throws Exception {
		ClassSetup.addToAClass("13400000121", "13400000122");
		StandIn.signUp("13400000121", "secret");
		Activity login = StandIn.open(new Intent("com.dramenia.pigeon.login.activity")
				.addCategory(app().getPackageName()));
		set(login, R.id.et_username, "13400000121");
		set(login, R.id.et_password, "secret");
		StandIn.click(login, "登录");
		CompleteProfileActivity screen = StandIn.open(started(login));
		// The school name is loaded after the screen opens, so the test waits for it; the class
		// name is shown with a leading space.
		StandIn.waitFor(() -> text(screen, R.id.tv_school_name).equals("实验幼儿园"));
		assertEquals(" 一班", text(screen, R.id.tv_class_name));
		assertEquals("13400000121", text(screen, R.id.tv_mobile));

		set(screen, R.id.et_username, "李老师");
		byte[] avatar = StandIn.pickAvatar(screen);
		StandIn.click(screen, "保存");
		assertEquals(MainTabActivity.class.getName(), started(screen).getComponent().getClassName());
		User user = UserService.getInstance().getUser();
		assertEquals("李老师", user.getName());
		// Saving the profile moves the status to 1 and stores an avatar address under
		// AppConfig.photoUrl whose download returns the exact picked bytes.
		assertEquals(1, (int) user.getStatus());
		assertTrue(user.getAvatar().startsWith(AppConfig.photoUrl));
		assertArrayEquals(avatar, StandIn.download(user.getAvatar()));
	}

	@Test
	public void completesAPreCreatedProfileAfterLeavingTheClass() throws Exception {
		ClassSetup.addToAClass("13400000141", "13400000142");
		int classId = new ClassService().findClassByTeacher().get(0).getId();
		// The number is removed from its class before it signs up, so the complete-profile screen
		// has no class or school to show.
		new TeacherService().delete(classId, new TeacherService().searchByMobile("13400000141").get(0).getId());
		StandIn.signUp("13400000141", "secret");
		Activity login = StandIn.open(new Intent("com.dramenia.pigeon.login.activity")
				.addCategory(app().getPackageName()));
		set(login, R.id.et_username, "13400000141");
		set(login, R.id.et_password, "secret");
		StandIn.click(login, "登录");
		CompleteProfileActivity screen = StandIn.open(started(login));
		StandIn.settle();
		assertNull(ShadowToast.getTextOfLatestToast()); // the load went through: no class, no school, no failure
		assertEquals("", text(screen, R.id.tv_school_name));
	}

	@Test
	public void editsOwnNameAndAvatar() throws Exception {
		ClassSetup.addToAClass("13400000131", "13400000132");
		StandIn.signUp("13400000131", "secret");
		User user = UserService.getInstance().login("13400000131", "secret");
		user.setName("赵老师");
		user.setTeacher(new Teacher());
		// Name and an empty Teacher are set through UserService.update, so UpdateProfileActivity
		// opens for a teacher without going through the complete-profile screen.
		UserService.getInstance().update(user);

		UpdateProfileActivity screen = buildActivity(UpdateProfileActivity.class).setup().get();
		assertEquals("赵老师", text(screen, R.id.et_username));
		// Here the school name is shown with a leading space, unlike on the complete-profile
		// screen.
		StandIn.waitFor(() -> text(screen, R.id.tv_school_name).equals(" 实验幼儿园"));
		set(screen, R.id.et_username, "钱老师");
		byte[] avatar = StandIn.pickAvatar(screen);
		StandIn.click(screen, "保存");
		// Each poll advances the main looper by 100 ms so work posted with a delay runs before
		// isFinishing is checked again.
		StandIn.waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen.isFinishing();
		});
		// The new name is read back through TeacherService by mobile, so it must reach the teacher
		// record and not only the user.
		assertEquals("钱老师", new TeacherService().searchByMobile("13400000131").get(0).getName());
		assertArrayEquals(avatar, StandIn.download(UserService.getInstance().getUser().getAvatar()));

		// backing out of the crop screen keeps the avatar
		UpdateProfileActivity again = buildActivity(UpdateProfileActivity.class).setup().get();
		StandIn.waitFor(() -> text(again, R.id.tv_school_name).equals(" 实验幼儿园"));
		StandIn.pickAvatar(again, false);
		StandIn.click(again, "保存");
		StandIn.waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return again.isFinishing();
		});
		// The stored avatar still downloads as the bytes of the first picture.
		assertArrayEquals(avatar, StandIn.download(UserService.getInstance().getUser().getAvatar()));
	}

	@Test
	public void anAvatarThatFailsToUploadIsNotSaved() throws Exception {
		ClassSetup.addToAClass("13400000151", "13400000152");
		StandIn.signUp("13400000151", "secret");
		User user = UserService.getInstance().login("13400000151", "secret");
		user.setName("孙老师");
		user.setTeacher(new Teacher());
		UserService.getInstance().update(user);
		UpdateProfileActivity screen = buildActivity(UpdateProfileActivity.class).setup().get();
		StandIn.waitFor(() -> text(screen, R.id.tv_school_name).equals(" 实验幼儿园"));
		String uploadHost = AppConfig.uploadUrl;
		// AppConfig.uploadUrl is a static field, so the real upload address is kept and put back
		// once the failure toast has appeared, leaving it intact for later tests.
		AppConfig.uploadUrl = StandIn.closedAddress();
		StandIn.pickAvatar(screen);
		StandIn.click(screen, "保存");
		StandIn.waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		AppConfig.uploadUrl = uploadHost;
		// The failed upload leaves the teacher record with no avatar at all.
		assertNull(new TeacherService().searchByMobile("13400000151").get(0).getAvatar());
	}

	private static android.content.Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
