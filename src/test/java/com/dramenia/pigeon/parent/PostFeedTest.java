/*
 * Sends eleven notices to a class now and one dated three days ahead, then opens the parent's main
 * screen, whose current tab is the notice feed hosted by the TabShadows shadows. The test checks
 * paging, the unread dot and the chat link to the author. It also checks that a notice becomes
 * read on the server only once its row is laid out, and that a MESSAGE_RECEIVED_ACTION broadcast
 * reloads the feed. read asks the server through PostFeedService, while messages reads the list's
 * adapter. The test ends as the teacher, whose view of the shown notice counts one reader.
 */
package com.dramenia.pigeon.parent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.TabShadows;
import com.dramenia.pigeon.activities.PostFeedActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.models.PostFeed;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PostFeedService;
import com.dramenia.pigeon.services.PostService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.NotificationReceiver;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The parent's notice feed: pages, marks shown notices read, opens chat with the author, reloads on a push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PostFeedTest {

	@Test
	public void feedPagesToTheEndMarksShownNoticesReadAndOpensChatWithTheAuthor() throws Exception {
		Clazz clazz = ClassSetup.teacherWithClass("13700000041", "周老师", "实验小学", "七班");
		new ClassService().joinClass(clazz, ClassSetup.kidOf("小红", "13700000042"));
		for (int i = 1; i <= 11; i++) {
			send("通知" + i, new Date(), clazz);
		}
		// 3 * 86400000 ms is three days; the feed must leave this notice out.
		send("三天后的通知", new Date(System.currentTimeMillis() + 3 * 86400000L), clazz);
		StandIn.signUp("13700000042", "secret");
		User me = UserService.getInstance().login("13700000042", "secret");
		me.setParent(new Parent());
		UserService.getInstance().update(me);

		PostFeedActivity feed = StandIn.currentTab(StandIn.mainScreen().get());
		PullToRefreshListView posts = feed.findViewById(R.id.lv_posts);
		ListView list = posts.getRefreshableView();
		// Ten notices fill the first page; the newest is still unread because no row has been laid
		// out yet.
		StandIn.waitFor(() -> messages(list).size() == 10);
		assertFalse(read("通知11"));

		// Laid out on a screen, the list shows its first rows: those are marked read, the unread dot goes 5 s later.
		View decor = feed.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// The first row after the headers holds the newest notice.
		View row = list.getChildAt(list.getHeaderViewsCount());
		assertEquals("通知11", text(row, R.id.tv_message));
		assertEquals("七班", text(row, R.id.tv_classname));
		assertEquals("周老师", text(row, R.id.tv_author));
		View dot = row.findViewById(R.id.iv_unread);
		assertEquals(View.VISIBLE, dot.getVisibility());
		// The server flag changes first; the dot follows later, so each poll moves the looper on 1
		// s until the dot hides.
		StandIn.waitFor(() -> read("通知11"));
		StandIn.waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			return dot.getVisibility() == View.INVISIBLE;
		});

		StandIn.pull(posts, true);
		// The second page adds only 通知1, the oldest notice.
		StandIn.waitFor(() -> messages(list).size() == 11);
		StandIn.pull(posts, true);
		// A pull past the last page leaves the list refreshing only from the start and shows the
		// end-of-feed toast.
		StandIn.waitFor(() -> posts.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
		assertEquals(feed.getString(R.string.post_scroll_to_bottom), ShadowToast.getTextOfLatestToast());
		assertEquals("通知1", messages(list).get(10));
		assertFalse(messages(list).contains("三天后的通知"));
		// The oldest notice was never laid out, so it stays unread.
		assertFalse(read("通知1"));

		row.findViewById(R.id.tv_author).performClick();
		Intent chat = shadowOf(feed).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("周老师", ((User) chat.getSerializableExtra("user")).getName());

		// A push reloads the feed from its first page; the feed listens for it once.
		LocalBroadcastManager.getInstance(feed).sendBroadcast(new Intent("MESSAGE_RECEIVED_ACTION"));
		StandIn.waitFor(() -> messages(list).size() == 10);
		// Only filters of receivers bound to this feed's modelLoader are summed; a second
		// registration of the receiver would make the sum 2.
		Object loader = ReflectionHelpers.getField(feed, "modelLoader");
		Map<BroadcastReceiver, List<IntentFilter>> receivers = ReflectionHelpers.getField(
				LocalBroadcastManager.getInstance(feed), "mReceivers");
		assertEquals(1, receivers.entrySet().stream().filter(e -> e.getKey() instanceof NotificationReceiver
				&& ReflectionHelpers.getField(e.getKey(), "loader") == loader).mapToInt(e -> e.getValue().size()).sum());

		UserService.getInstance().login("13700000041", ClassSetup.PASSWORD);
		// Index 1 of the teacher's posts is the newest notice sent now, as the message check
		// confirms.
		Post shown = new PostService().teacherPostFind().get(1);
		assertEquals("通知11", shown.getMessage());
		// The class's only parent read it, so the counts are one read and none unread.
		assertEquals(1, (int) shown.getParentsOfRead());
		assertEquals(0, (int) shown.getParentsOfUnread());
	}

	private static void send(String message, Date sentAt, Clazz clazz) throws Exception {
		Post post = new Post();
		post.setMessage(message);
		post.setSentAt(sentAt);
		post.setClasses(Arrays.asList(clazz));
		new PostService().send(post);
	}

	/** Whether the parent's feed has the notice as read (GET /feeds/posts). */
	private static boolean read(String message) {
		try {
			PostFeedService service = new PostFeedService();
			// Pages through find and findNext until a null page; the first notice with that
			// message decides, and a notice that is never found counts as unread.
			for (List<PostFeed> page = service.find(); page != null; page = service.findNext()) {
				for (PostFeed feed : page) {
					if (feed.getMessage().equals(message)) {
						return feed.getRead();
					}
				}
			}
			return false;
		} catch (Exception e) {
			// Any service failure becomes an AssertionError, so callers handle no checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** The notices the list holds, in order. */
	private static List<String> messages(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		// Header and footer items are skipped; a null adapter yields an empty list.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null
				&& i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((PostFeed) list.getAdapter().getItem(i)).getMessage());
		}
		return out;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
