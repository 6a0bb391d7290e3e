/*
 * Drives chat in whichever app runs, Teacher or Parent as the package suffix says, on a main
 * screen whose tabs are hosted by the TabShadows shadows. Each test first calls chatLogin, which
 * logs a user into the app and into chat. Incoming messages are made by receive, which sends
 * through EMChatManager with the sender's display name as a "name" attribute. Results are read
 * back from list adapters through texts and from the shadowed NotificationManager. The tests share
 * singleton and static state (ChatService, AppConfig.url, PigeonApplication's navigator), so any
 * test that repoints AppConfig.url puts it back itself.
 */
package com.dramenia.pigeon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.activities.ChatHistoryActivity;
import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.activities.NavigatorActivity;
import com.dramenia.pigeon.activities.ParentContactActivity;
import com.dramenia.pigeon.activities.TeacherContactsActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.navigators.ChatNavigator;
import com.dramenia.pigeon.services.ChatService;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Chat in each app: the history tab, a chat both ways, paging, the chat notification and its tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class ChatTest {
	// OTHER and THIRD are the two chat accounts chatLogin signs up next to the user; every message
	// the user receives comes from one of them.
	private static final String OTHER = "13900000031";
	private static final String THIRD = "13900000032";

	private final Context app = RuntimeEnvironment.getApplication();
	// Chosen once from the package name; it picks the user's mobile, the role given to
	// StandIn.login, the expected display names and which contact screen is opened.
	private final boolean teacher = app.getPackageName().endsWith("Teacher");

	@After
	public void settle() throws InterruptedException {
		StandIn.settle();
	}

	@Test
	public void aMessageGoesBothWaysAndTheHistoryListsConversationsNewestFirst() throws Exception {
		// Each test and each app has its own mobile for the user, so no two runs meet in one chat
		// account.
		String me = teacher ? "13900000021" : "13900000022";
		chatLogin(me);
		ActivityController<? extends MainTabActivity> controller = StandIn.mainScreen();
		MainTabActivity main = controller.get();
		ChatHistoryActivity history = chatTab(main);
		// Before any message has been sent or received, the history tab shows its no-result view.
		assertEquals(android.view.View.VISIBLE, history.findViewById(R.id.rl_no_result).getVisibility());

		// The main screen is paused before the chat opens, so the chat is the screen in front
		// while the replies arrive.
		controller.pause();
		ActivityController<ChatActivity> chat = openChat(main, OTHER, "王老师");
		EditText text = chat.get().findViewById(R.id.et_sendmessage);
		text.setText("你好");
		chat.get().findViewById(R.id.btn_send).performClick();
		ListView messages = chat.get().findViewById(R.id.lv_message);
		// One sent message gives the chat one row, and the input box is emptied after sending.
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("", text.getText().toString());

		// The short sleep before each batch keeps that batch's send times a couple of milliseconds
		// after the previous one's, which the newest-first order checked below relies on.
		Thread.sleep(2);
		receive(OTHER, me, "王老师", "收到");
		receive(OTHER, me, "王老师", "好的");
		receive(OTHER, me, "王老师", "明天见");
		// Four rows are expected: the one sent plus three replies. Row 1 is the first reply and
		// row 3 the last; in each row, index 0 holds the sender's "name" and index 1 the text.
		StandIn.waitFor(() -> messages.getAdapter().getCount() == 4);
		assertEquals("收到", texts(messages, 1)[1]);
		assertEquals("王老师", texts(messages, 1)[0]);
		assertEquals("明天见", texts(messages, 3)[1]);
		// Replies to the chat that is open raise no notification.
		assertEquals(0, notifications().length);

		Thread.sleep(2);
		// A message from THIRD starts a second conversation while the chat with OTHER is still
		// open.
		receive(THIRD, me, "李老师", "开会");
		StandIn.waitFor(() -> true);
		chat.pause().stop().destroy();
		controller.resume();
		ListView list = history.findViewById(R.id.lv_chat_history);
		// After the chat closes and the main screen resumes, the history has two conversations.
		// THIRD's is newest, so it is row 0 with name 李老师, and OTHER's is row 1 showing its last
		// text 明天见.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("李老师", texts(list, 0)[0]);
		assertEquals("明天见", texts(list, 1)[1]);

		// with no chat open, a new message refreshes the history tab and is notified
		controller.pause();
		Thread.sleep(2);
		receive(OTHER, me, "王老师", "到了");
		// With the main screen paused and no chat open, OTHER's new message moves that
		// conversation to row 0 with its text, and a notification is posted.
		StandIn.waitFor(() -> texts(list, 0)[1].equals("到了"));
		assertEquals(1, notifications().length);

		// Logging chat in as OTHER lets the conversation be read from the other side. It holds
		// five messages: the user's 你好 and OTHER's four.
		ChatService.getInstance().onLogin(OTHER, "123456");
		EMConversation mine = EMChatManager.getInstance().getConversation(me);
		assertEquals(5, mine.getMsgCount());
		assertEquals("你好", ((TextMessageBody) mine.getMessage(0).getBody()).getMessage());
		// The sent message carries the user's name: in the Teacher app 老师 plus the last four
		// digits of the mobile, so 13900000021 gives 老师0021; in the Parent app, the mobile itself.
		assertEquals(teacher ? "老师" + me.substring(7) : me, mine.getMessage(0).getStringAttribute("name", null));
	}

	@Test
	public void aChatShowsTheLatestTwentyAndLoadsOlderOnesAtTheTop() throws Exception {
		String me = teacher ? "13900000025" : "13900000026";
		chatLogin(me);
		// The 25 messages are sent while chat is logged in as THIRD, and chat logs back in as the
		// user before the main screen opens.
		ChatService.getInstance().onLogin(THIRD, "123456");
		for (int i = 1; i <= 25; i++) {
			receive(OTHER, me, "王老师", "第" + i + "条");
		}
		ChatService.getInstance().onLogin(me, "123456");
		MainTabActivity main = StandIn.mainScreen().get();
		ListView messages = openChat(main, OTHER, "王老师").get().findViewById(R.id.lv_message);
		// Only the latest twenty of the 25 messages are loaded, so the top row is message 25 − 20
		// + 1 = 6.
		assertEquals(20, messages.getAdapter().getCount());
		assertEquals("第6条", texts(messages, 0)[1]);

		messages.setSelection(0);
		StandIn.waitFor(() -> messages.getFirstVisiblePosition() == 0);
		// Scrolling to the top and reporting scroll state 0, which is SCROLL_STATE_IDLE, makes the
		// chat load the older five, giving 25 rows that start with message 1.
		shadowOf(messages).getOnScrollListener().onScrollStateChanged(messages, 0);
		assertEquals(25, messages.getAdapter().getCount());
		assertEquals("第1条", texts(messages, 0)[1]);
	}

	@Test
	public void aMessageFromAnotherUserNotifiesAndItsTapOpensThatChat() throws Exception {
		String me = teacher ? "13900000027" : "13900000028";
		chatLogin(me);
		ActivityController<? extends MainTabActivity> controller = StandIn.mainScreen();
		MainTabActivity main = controller.get();
		// Pausing the main screen takes it out of the front, so an incoming message is notified.
		controller.pause();

		receive(OTHER, me, "王老师", "在吗");
		StandIn.waitFor(() -> notifications().length == 1);
		Notification notification = notifications()[0];
		// The ticker reads the sender's "name" attribute, a colon and a space, then the text.
		assertEquals("王老师: 在吗", notification.tickerText.toString());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NavigatorActivity.class.getName(), tap.getComponent().getClassName());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 2;
		// A task reported as holding two activities is the condition under which the
		// notification's NavigatorActivity is expected to finish at once and leave a ChatNavigator
		// on the application.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		assertTrue(buildActivity(NavigatorActivity.class, tap).setup().get().isFinishing());
		assertTrue(PigeonApplication.getInstance().getNavigator() instanceof ChatNavigator);

		// Intents started earlier are dropped, so the checks below see only what resuming starts.
		clearStarted(main);
		controller.resume();
		assertTrue(chatTab(main) != null);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// On resume the main screen switches to the chat tab and starts exactly one ChatActivity.
		// That chat is for OTHER, and the navigator is cleared afterwards.
		assertNull(shadowOf(main).getNextStartedActivity());
		ChatActivity chat = buildActivity(ChatActivity.class, open).setup().get();
		assertEquals(OTHER, chat.getToChatUsername());
		assertNull(PigeonApplication.getInstance().getNavigator());
	}

	@Test
	public void theContactsButtonOpensTheContactListWhoseFailedLoadOffersARetry() throws Exception {
		String me = teacher ? "13900000033" : "13900000034";
		chatLogin(me);
		MainTabActivity main = StandIn.mainScreen().get();
		chatTab(main);
		clearStarted(main);
		// The bar the tab's CustomActionBarBuilder took: the main screen's on a device, the tab's own here.
		ActionBar bar = StandIn.currentTab(main).getActionBar() != null ? StandIn.currentTab(main).getActionBar() : main.getActionBar();
		Button contacts = bar.getCustomView().findViewById(R.id.btn_right);
		// The right action-bar button leads to the contacts of the other role: parents in the
		// Teacher app, teachers in the Parent app.
		assertEquals(teacher ? "找家长" : "找老师", contacts.getText().toString());
		contacts.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(teacher ? ParentContactActivity.class.getName() : TeacherContactsActivity.class.getName(),
				open.getComponent().getClassName());

		String url = AppConfig.url;
		// AppConfig.url is pointed at StandIn.closedAddress so the contact list's first load
		// fails. The list then offers btn_reload and keeps rl_empty hidden.
		AppConfig.url = StandIn.closedAddress() + "/v1.1";
		Activity list = buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
				.setup().get();
		StandIn.waitFor(() -> list.findViewById(R.id.btn_reload) != null);
		assertEquals(View.GONE, list.findViewById(R.id.rl_empty).getVisibility());

		// The real address is restored before the retry, so the reload succeeds. Afterwards
		// rl_empty shows and btn_reload is no longer in the view tree.
		AppConfig.url = url;
		list.findViewById(R.id.btn_reload).performClick();
		StandIn.waitFor(() -> list.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
		assertNull(list.findViewById(R.id.btn_reload));
	}

	@Test
	public void aContactWhoseLookupFailsOpensNoChat() throws Exception {
		// the other app's people of my class, more than the screen shows
		Clazz clazz = ClassSetup.teacherWithClass("13900000040", "王老师", "实验幼儿园", "一班");
		// Seven more members with mobiles 13900000041 to 13900000047 are added: in the Teacher app
		// as parents of kids in the class, in the Parent app as teachers, so the list outgrows the
		// screen.
		for (int i = 1; i <= 7; i++) {
			Teacher other = new Teacher();
			other.setMobile("1390000004" + i);
			if (teacher) {
				new ClassService().joinClass(clazz, ClassSetup.kidOf("小宝", other.getMobile()));
			} else {
				new ClassService().joinClass(clazz, other);
			}
		}
		// In the Parent app a kid whose parent is 13900000048 joins the class, and that parent
		// logs in. In the Teacher app the class's teacher, 13900000040, stays logged in.
		if (!teacher) {
			new ClassService().joinClass(clazz, ClassSetup.kidOf("小宝", "13900000048"));
			User me = StandIn.login("13900000048", false);
			me.setParent(new Parent());
			UserService.getInstance().update(me);
		}
		Class<? extends Activity> screen = teacher ? ParentContactActivity.class : TeacherContactsActivity.class;
		Activity contacts = buildActivity(screen).setup().get();
		ListView list = contacts.findViewById(R.id.lv_contacts);
		StandIn.waitFor(() -> list.getChildCount() > 0);
		StandIn.settle();
		// last is the index of the final row, which the comment below notes is still off screen.
		int last = list.getCount() - 1;
		assertTrue(list.getLastVisiblePosition() < last); // the last one is neither shown nor looked up yet

		String url = AppConfig.url;
		// The address is broken only now, so the lookup the click of the last row starts fails. It
		// is restored after settling, so the failed request ran against the closed address.
		AppConfig.url = StandIn.closedAddress() + "/v1.1";
		list.setSelection(last);
		StandIn.waitFor(() -> list.getLastVisiblePosition() == last);
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), last, last);
		StandIn.settle();
		AppConfig.url = url;
		// The failed lookup shows the network-error toast and starts no chat.
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/** Logs me in to the app and, as the chat login service does, to chat; the others get chat accounts. */
	private void chatLogin(String me) throws Exception {
		// Every account shares the password 123456; chat is initialised and the three accounts are
		// signed up before the user's chat login.
		StandIn.login(me, teacher);
		ChatService.getInstance().onInit();
		for (String user : new String[]{me, OTHER, THIRD}) {
			ChatService.getInstance().onSignUp(user, "123456");
		}
		ChatService.getInstance().onLogin(me, "123456");
	}

	private static void receive(String from, String to, String name, String text) throws InterruptedException {
		// Built as an outgoing message but with from set to the sender, so it reaches the
		// recipient as if the sender had sent it. The "name" attribute is what rows and tickers
		// show as the sender.
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.setFrom(from);
		m.setReceipt(to);
		m.addBody(new TextMessageBody(text));
		m.setAttribute("name", name);
		EMChatManager.getInstance().sendMessage(m, null);
	}

	// Taps the chat tab and returns the activity the tab host now shows.
	private static ChatHistoryActivity chatTab(MainTabActivity main) throws Exception {
		main.findViewById(R.id.main_tab_chat).performClick();
		return StandIn.currentTab(main);
	}

	private static ActivityController<ChatActivity> openChat(Activity from, String username, String name) {
		User user = new User();
		user.setUsername(username);
		user.setName(name);
		// The chat partner is passed as a User in the "user" extra, carrying only its username and
		// display name.
		return buildActivity(ChatActivity.class, new Intent(from, ChatActivity.class).putExtra("user", user)).setup();
	}

	private static String[] texts(ListView list, int row) {
		// A fresh row view is built with no recycled view, so the row can be read even when it is
		// off screen. Index 0 is text1 and index 1 is text2.
		android.view.View view = list.getAdapter().getView(row, null, list);
		return new String[]{((TextView) view.findViewById(android.R.id.text1)).getText().toString(),
				((TextView) view.findViewById(android.R.id.text2)).getText().toString()};
	}

	private Notification[] notifications() {
		// Every notification currently held by the shadowed NotificationManager, as an array.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().toArray(new Notification[0]);
	}

	private static void clearStarted(Activity activity) {
		// Each getNextStartedActivity call takes one started intent off the shadow's queue, so the
		// empty loop runs until the queue is empty.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}
}
