/*
 * Robolectric tests of account flows run against a local backend server. setUp picks teacher or
 * parent expectations from the package name, and each test drives real screens and UserService
 * calls. Helpers create accounts, fill fields, read issued codes, wait for new dialogs, and run
 * the intent services the app started. The shadow copies each started service intent, and the
 * After hook waits for StandIn to settle before the next test.
 */
package com.dramenia.pigeon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenia.pigeon.activities.ChangePasswordActivity;
import com.dramenia.pigeon.activities.LauncherActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.services.Request;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.SharedPreferencesUtils;
import com.easemob.chat.EMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static com.dramenia.pigeon.StandIn.text;
import static com.dramenia.pigeon.StandIn.started;

/** Accounts in both apps: auto-login, login, old-package prompt, API server, password, logout, chat and push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsTest.ParcellingInstrumentation.class)
public class AccountsTest {
	/**
	 * A started service keeps a copy of the intent, as the system does when it parcels it.
	 * Robolectric keeps the caller's object, which the next receiver of the same broadcast changes.
	 * (Shadowing the per-test Instrumentation, not a context: contexts outlive a test.)
	 */
	@Implements(Instrumentation.class)
	public static class ParcellingInstrumentation extends ShadowInstrumentation {
		@Override
		protected ComponentName startService(Intent intent) {
			return super.startService(new Intent(intent));
		}
	}

	private Application app;
	/**
	 * True in the teacher app. It chooses which record, screen class and refusal text a test
	 * expects.
	 */
	private boolean teacher;

	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A package name ending in "Teacher" selects the teacher expectations, and any other name
		// the parent ones.
		teacher = app.getPackageName().endsWith("Teacher");
		StandIn.backend();
	}

	@Test
	public void launcherLogsInWithStoredCredentialsOrReturnsToLoginWithTheUsername() throws Exception {
		// A complete account with a stored session lets the launcher go straight to the main
		// screen of this app.
		account("13400000001", true);
		Intent main = started(buildActivity(LauncherActivity.class).setup().get());
		assertEquals("com.dramenia.pigeon.MainTabActivity", main.getAction());
		assertTrue(main.hasCategory(app.getPackageName()));

		BackendServer other = BackendServer.start(0); // knows none of the stored tokens
		try {
			// Pointing AppConfig.url at the fresh server makes the stored session fail there, so
			// the launcher falls back to the login screen with the username filled in.
			AppConfig.url = other.url();
			Intent login = started(buildActivity(LauncherActivity.class).setup().get());
			Activity screen = StandIn.open(login);
			assertEquals("您的账号长时间没有登录，请重新登录", ShadowToast.getTextOfLatestToast());
			assertEquals("13400000001", text(screen, R.id.et_username));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			other.stop();
		}
	}

	@Test
	public void launcherSendsAnIncompleteAccountToPickASchoolOrToCompleteItsRecord() throws Exception {
		// A signed-up number with neither a teacher nor a parent record must first pick a school,
		// and it carries the request type of this app.
		account("13400000011", false);
		Intent pick = started(buildActivity(LauncherActivity.class).setup().get());
		assertEquals("com.dramenia.pigeon.PickSchoolActivity", pick.getAction());
		// The instanceof result must equal teacher: the teacher app needs a TeacherRequest and the
		// parent app must not get one. The next line checks KidRequest the other way round.
		assertTrue(pick.getSerializableExtra("request") instanceof TeacherRequest == teacher);
		assertTrue(pick.getSerializableExtra("request") instanceof KidRequest != teacher);

		// Once ClassSetup has linked the number to a class, the launcher is expected to open the
		// profile screen and pass the record carrying that mobile.
		ClassSetup.addToAClass("13400000012", "13400000013");
		account("13400000012", false);
		Intent complete = started(buildActivity(LauncherActivity.class).setup().get());
		assertEquals("com.dramenia.pigeon.CompleteProfileActivity", complete.getAction());
		assertEquals("13400000012", teacher ? ((Teacher) complete.getSerializableExtra("teacher")).getMobile()
				: ((Parent) complete.getSerializableExtra("parent")).getMobile());
	}

	@Test
	public void loginShowsTheServersMessageForAWrongPasswordThenOpensTheMainScreen() throws Exception {
		account("13400000021", true);
		// Logging out keeps the account on the server but leaves no session, so the login screen
		// does the work.
		UserService.getInstance().logout();
		Activity login = StandIn.open(loginIntent());
		enter(login, "13400000021", "wrong");
		StandIn.click(login, "登录");
		// waitFor is used because the toast shows only after the login request returns.
		StandIn.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		enter(login, "13400000021", "secret");
		StandIn.click(login, "登录");
		Intent main = started(login);
		assertEquals("", SharedPreferencesUtils.getInstance().getString("password")); // the session keeps its tokens, not the password
		assertEquals("com.dramenia.pigeon.MainTabActivity", main.getAction());
		assertTrue(main.hasCategory(app.getPackageName()));
		// Exactly these two flags are required, so the main screen starts a fresh task that no
		// longer holds the login screen.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		// The action must resolve to this app's own activity class, as built by own().
		assertEquals(own("MainTabActivity"), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

		StandIn.click(login, "注册新账号");
		Intent signup = shadowOf(login).getNextStartedActivity();
		assertEquals(own("SignupActivity"), app.getPackageManager().resolveActivity(signup, 0).activityInfo.name);
	}

	@Test
	public void loginScreenOffersToRemoveTheOldAppOnlyWhenItIsInstalled() throws Exception {
		// With no old package installed, the screen shows no dialog.
		StandIn.open(loginIntent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo old = new PackageInfo();
		old.packageName = app.getString(R.string.old_package_name);
		shadowOf(app.getPackageManager()).installPackage(old);
		Activity login = StandIn.open(loginIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog asks the user to uninstall the old version before the update can finish.
		assertEquals("需要卸载旧版本的贝信才能完成此次更新，点击确定开始卸载", shadowOf(dialog).getMessage().toString());
		// Confirming starts the system uninstall, with the old package's name in the data URI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent delete = started(login);
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + old.packageName, delete.getDataString());
	}

	@Test
	public void pickedApiServerServesTheNextLogin() throws Exception {
		account("13400000031", true);
		UserService.getInstance().logout();
		// The working URL is kept before switching to a server that was started and then stopped,
		// so that connecting to it fails.
		String live = AppConfig.url;
		BackendServer gone = BackendServer.start(0);
		gone.stop();
		AppConfig.url = gone.url();
		Activity login = StandIn.open(loginIntent());
		enter(login, "13400000031", "secret");
		StandIn.click(login, "登录");
		StandIn.waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));

		StandIn.click(login, "切换服务器");
		Activity picker = StandIn.open(shadowOf(login).getNextStartedActivity());
		((EditText) picker.findViewById(R.id.et_url)).setText(live);
		picker.findViewById(R.id.btn_submit).performClick();
		assertTrue(picker.isFinishing());
		StandIn.click(login, "登录");
		assertEquals("com.dramenia.pigeon.MainTabActivity", started(login).getAction());
	}

	@Test
	public void changePasswordChecksTheCodeAndSendsTheUsernameBackToLogin() throws Exception {
		// Two numbers are signed up, so the second one can be tried with a code issued to the
		// first.
		StandIn.signUp("13400000041", "secret");
		StandIn.signUp("13400000042", "secret");
		Activity login = StandIn.open(loginIntent());
		StandIn.click(login, "忘记密码");
		Intent forResult = shadowOf(login).getNextStartedActivity();
		ChangePasswordActivity screen = StandIn.open(forResult);
		String code = sendCode(screen, "13400000041");
		TextView codeButton = screen.findViewById(R.id.btn_send_verification_code);
		// Once a code is issued, the button is disabled and its text counts down the seconds to a
		// resend.
		assertFalse(codeButton.isEnabled());
		assertTrue(codeButton.getText().toString().endsWith("秒后重发"));

		// Chooses a code that differs from the issued one: if the issued code is 000000, 111111 is
		// entered, and otherwise 000000.
		enterCode(screen, "13400000041", code.equals("000000") ? "111111" : "000000", "newsecret");
		StandIn.click(screen, "确认修改");
		assertEquals("手机短信验证码不正确，请核对后重新输入。", ShadowToast.getTextOfLatestToast());

		// The stand-in's codes last 120 s and are kept per number: one issued for another number
		// is refused the way an expired one is.
		enterCode(screen, "13400000042", code, "newsecret");
		StandIn.click(screen, "确认修改");
		assertEquals("验证码错误或已过期", dialogMessage());

		enterCode(screen, "13400000041", code, "newsecret");
		StandIn.click(screen, "确认修改");
		StandIn.waitFor(screen::isFinishing);
		// Hands the change screen's result back to the login screen, as the system does on finish,
		// so that the login screen fills in the username.
		shadowOf(login).receiveResult(forResult, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("13400000041", text(login, R.id.et_username));
		// Logging in with the new password shows that the change reached the server.
		assertEquals("13400000041", UserService.getInstance().login("13400000041", "newsecret").getUsername());

		// The stand-in issues codes to any number; the unregistered one is refused at the change.
		ChangePasswordActivity unregistered = StandIn.open(forResult);
		enterCode(unregistered, "13400000049", sendCode(unregistered, "13400000049"), "newsecret");
		StandIn.click(unregistered, "确认修改");
		assertEquals("该帐号没有注册", dialogMessage());
	}

	@Test
	public void loginAndSignupStartTheChatAndPushServices() throws Exception {
		// sendVerificationCodeNoSMS returns the code directly, so signup can run without a screen.
		String code = UserService.getInstance().sendVerificationCodeNoSMS("13400000051").getCode();
		UserService.getInstance().signup("13400000051", "secret", code);
		UserService.getInstance().login("13400000051", "secret");
		List<String> actions = runStartedServices();
		// Only the last three started services are checked, in this order. Services started
		// earlier in the test may come before them.
		assertEquals(Arrays.asList("com.dramenia.pigeon.chat.sign", "com.dramenia.pigeon.chat.login",
				"com.dramenia.pigeon.notify.login"), actions.subList(actions.size() - 3, actions.size()));
		// A new chat message takes the chat user that is logged in as its sender, so this shows
		// that the chat login used the mobile number.
		assertEquals("13400000051", EMMessage.createSendMessage(EMMessage.Type.TXT).getFrom());
		// The push alias must equal the username.
		assertEquals("13400000051", JPushInterface.alias);
	}

	@Test
	public void backFromTheSchoolPickerLogsOutAndTheNextLaunchOffersRegisterAndLogin() throws Exception {
		String code = UserService.getInstance().sendVerificationCodeNoSMS("13400000061").getCode();
		UserService.getInstance().signup("13400000061", "secret", code);
		Activity login = StandIn.open(loginIntent());
		enter(login, "13400000061", "secret");
		StandIn.click(login, "登录");
		// Logging in to an account with no record opens the school picker.
		Activity picker = StandIn.open(started(login));
		runStartedServices();
		assertEquals("13400000061", EMMessage.createSendMessage(EMMessage.Type.TXT).getFrom());

		// Back on the picker logs out. The picker finishes, and exactly chat logout and push
		// logout are started afterwards.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(picker.isFinishing());
		StandIn.waitFor(() -> true);
		assertEquals(Arrays.asList("com.dramenia.pigeon.chat.logout", "com.dramenia.pigeon.notify.logout"),
				runStartedServices());
		assertNull(EMMessage.createSendMessage(EMMessage.Type.TXT).getFrom());
		assertTrue(JPushInterface.isPushStopped(app));
		assertFalse(Request.hasAuthenticated());
		// Each token key reads back as the empty default, so none of the session stays stored.
		for (String key : new String[] {"ACCESS_TOKEN", "REFRESH_TOKEN", "TOKEN_TYPE"}) {
			assertEquals("", SharedPreferencesUtils.getInstance().getString(key));
		}

		// A launch with no session shows Register and Login and starts no screen.
		LauncherActivity launcher = buildActivity(LauncherActivity.class).setup().get();
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.tv_register).getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.tv_login).getVisibility());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// After logout, the login screen still fills in the last username.
		assertEquals("13400000061", text(StandIn.open(loginIntent()), R.id.et_username));
	}

	/** A number signed up and logged in (session stored); complete = a teacher/parent record of this app. */
	private void account(String mobile, boolean complete) throws Exception {
		// Every account made here has the password "secret".
		StandIn.signUp(mobile, "secret");
		User user = UserService.getInstance().login(mobile, "secret");
		// An incomplete account keeps no record, which is what the launcher tests need.
		if (complete) {
			if (teacher) {
				user.setTeacher(new Teacher());
			} else {
				user.setParent(new Parent());
			}
			// The server must answer with status 1 once a record is attached, so any other status
			// fails here before the test's own checks run.
			assertEquals(1, (int) UserService.getInstance().update(user).getStatus());
		}
	}

	@Test
	public void accountOfTheOtherAppIsRefused() throws Exception {
		StandIn.signUp("13400000071", "secret");
		User user = UserService.getInstance().login("13400000071", "secret");
		// The record attached belongs to the other app, so this app must refuse the account.
		if (teacher) {
			user.setParent(new Parent());
		} else {
			user.setTeacher(new Teacher());
		}
		UserService.getInstance().update(user);
		UserService.getInstance().logout();

		Activity login = StandIn.open(loginIntent());
		enter(login, "13400000071", "secret");
		StandIn.click(login, "登录");
		// The teacher app expects the text saying this is a parent account, and the parent app
		// expects the reverse.
		String refused = teacher ? "该账号是家长账号，请使用家长版登录" : "该账号是老师账号，请使用老师版登录";
		StandIn.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// A refused login starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		// nothing of the refused account stays: the next start offers Register/Login
		runStartedServices();
		assertNull(EMMessage.createSendMessage(EMMessage.Type.TXT).getFrom());
		assertFalse(Request.hasAuthenticated());
		LauncherActivity launcher = buildActivity(LauncherActivity.class).setup().get();
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.tv_register).getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.tv_login).getVisibility());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	private Intent loginIntent() {
		// Reaches the login screen by action, with the package name as category, so that each
		// app's own login activity resolves.
		return new Intent("com.dramenia.pigeon.login.activity").addCategory(app.getPackageName());
	}

	private String own(String screen) {
		// Builds a class name under the teacher or parent sub-package. For example,
		// own("MainTabActivity") in the parent app gives
		// com.dramenia.pigeon.activities.parent.MainTabActivity.
		return "com.dramenia.pigeon.activities." + (teacher ? "teacher." : "parent.") + screen;
	}

	private static void enter(Activity login, String mobile, String password) {
		((EditText) login.findViewById(R.id.et_username)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
	}

	private static void enterCode(Activity screen, String mobile, String code, String password) {
		// The change-password screen uses the same field ids as login for the mobile and the new
		// password.
		enter(screen, mobile, password);
		((EditText) screen.findViewById(R.id.et_verification_code)).setText(code);
	}

	/** Asks for a code as the user does and returns it (what the SMS would tell). */
	private static String sendCode(ChangePasswordActivity screen, String mobile) throws Exception {
		((EditText) screen.findViewById(R.id.et_username)).setText(mobile);
		StandIn.click(screen, "获取验证码");
		View button = screen.findViewById(R.id.btn_send_verification_code);
		StandIn.waitFor(() -> !button.isEnabled()); // the countdown starts once the code came
		// Reads the screen's private code field by reflection, so renaming that field in
		// ChangePasswordActivity breaks this helper.
		Field code = ChangePasswordActivity.class.getDeclaredField("code");
		code.setAccessible(true);
		return ((VerificationCode) code.get(screen)).getCode();
	}

	private static String dialogMessage() throws InterruptedException {
		// Takes the current dialog first and waits until a different one appears, so the message
		// returned never comes from an older dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Runs, in order, the services the app started (as the system would) and returns their actions.
	 * Each test makes a new Application that registers the singletons' receivers again, so a start
	 * repeated through an earlier test's registration is run once.
	 */
	@SuppressWarnings("unchecked")
	private List<String> runStartedServices() throws Exception {
		StandIn.waitFor(() -> true);
		List<String> actions = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// An action seen already is skipped, so each action appears once, in the order of its
			// first start.
			if (!actions.contains(intent.getAction())) {
				// The service class is found by resolving the intent, so it must be declared in
				// the manifest. It is then built and its intent handled on this thread.
				String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).handleIntent();
				actions.add(intent.getAction());
			}
		}
		return actions;
	}
}
