/*
 * Eleven photos that share one uploaded device image are created for a class. The kid's parent
 * then signs up, logs in and gets a profile, and the test opens the photo tab of the parent's main
 * screen under the TabShadows hosting shadows. The feed is paged from its end until no photos
 * remain. One row is then used to open the viewer, save the image from a long press and start chat
 * with the author. screen calls rows before reading text, so every check works on a laid-out tab.
 */
package com.dramenia.pigeon.parent;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.TabShadows;
import com.dramenia.pigeon.activities.PhotoFeedActivity;
import com.dramenia.pigeon.activities.parent.MainTabActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.PhotoFeed;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PhotoService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.views.PhotoViewActivityPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent's photo feed tab inside the main screen: the class teachers' photos from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PhotoFeedTest {
	@Test
	public void feedPagesToTheEndSavesOriginalsOpensTheViewerAndChatsWithTheAuthor() throws Exception {
		String teacher = "13800000011", parent = "13800000012";
		Clazz clazz = ClassSetup.teacherWithClass(teacher, "李老师", "阳光幼儿园", "小一班");
		Kid kid = ClassSetup.kidOf("小明", parent);
		new ClassService().joinClass(clazz, kid);
		// The kid's first parent record; naming it and attaching it to the account gives the
		// parent a profile before the main screen opens.
		Parent mother = kid.getParents().get(0);
		String url = AppConfig.photoUrl + StandIn.uploaded(StandIn.devicePhoto("DCIM/Camera/a.png", 0));
		// Eleven photos give a full first page of ten plus one on the next, so the second pull
		// from the end finds nothing more.
		for (int i = 1; i <= 11; i++) {
			Photo photo = new Photo();
			photo.setImagerUrl(url);
			photo.setMessage("小一班照片" + i);
			new PhotoService().create(photo);
		}
		StandIn.signUp(parent, ClassSetup.PASSWORD);
		UserService.getInstance().login(parent, ClassSetup.PASSWORD);
		User me = UserService.getInstance().getUser();
		mother.setName("小明妈妈");
		me.setParent(mother);
		UserService.getInstance().update(me);

		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		main.findViewById(R.id.main_tab_photo).performClick();
		PhotoFeedActivity feed = StandIn.currentTab(main);
		PullToRefreshListView list = feed.findViewById(R.id.lv_photos);

		// Newest first: the first page holds photos 11 down to 2, and the next pull adds photo 1.
		StandIn.waitFor(() -> rows(feed) == 10);
		assertTrue(screen(feed).startsWith("[李老师]\n刚刚\n小一班照片11\n[李老师]\n刚刚\n小一班照片10\n"));
		StandIn.pull(list, true);
		StandIn.waitFor(() -> rows(feed) == 11);
		assertTrue(screen(feed).contains("小一班照片1\n"));
		StandIn.pull(list, true);
		StandIn.waitFor(() -> "没有更多照片了".equals(ShadowToast.getTextOfLatestToast()));
		// After the last page the list only refreshes from the start.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		assertEquals(11, rows(feed));

		// Child and item 1 are the first photo row, photo 11, as the viewer text below confirms.
		View row = list.getRefreshableView().getChildAt(1);
		PhotoFeed first = (PhotoFeed) list.getRefreshableView().getItemAtPosition(1);
		View image = row.findViewById(R.id.iv_photo);
		// The click waits until the image view's tag holds this item's xxhdpi URL, so the row is
		// bound to the photo being checked.
		StandIn.waitFor(() -> first.getUrl().getXxhdpi().equals(image.getTag(R.id.tag_photo_unload)));
		image.performClick();
		PopupWindow viewer = StandIn.popup();
		assertTrue(viewer instanceof PhotoViewActivityPopWindow && viewer.isShowing());
		assertEquals("小一班照片11", viewer.getContentView().<TextView>findViewById(R.id.tv_content).getText().toString());
		viewer.dismiss();

		// Resetting the toasts lets the wait below see only the save result.
		ShadowToast.reset();
		StandIn.longPress(image);
		StandIn.popup().getContentView().findViewWithTag("保存照片").performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String saved = ShadowToast.getTextOfLatestToast();
		// The prefix 保存成功： is 5 characters, so substring(5) is the saved file's path, and that
		// file must be non-empty.
		assertTrue(saved, saved.startsWith("保存成功：") && new File(saved.substring(5)).length() > 0);

		row.findViewById(R.id.tv_author).performClick();
		Intent chat = shadowOf(feed).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(teacher, ((User) chat.getSerializableExtra("user")).getUsername());
	}

	/** The feed rows: the tab is laid out first (tab screens aren't drawn under Robolectric). */
	private static int rows(PhotoFeedActivity feed) {
		StandIn.layout(feed);
		ListView list = feed.<PullToRefreshListView>findViewById(R.id.lv_photos).getRefreshableView();
		int rows = 0;
		// Only PhotoFeed items count; any other item the adapter reports is skipped.
		for (int i = 0; i < list.getCount(); i++) {
			rows += list.getItemAtPosition(i) instanceof PhotoFeed ? 1 : 0;
		}
		return rows;
	}

	private static String screen(PhotoFeedActivity feed) {
		// Called for its layout step, so the screen text covers the current rows.
		rows(feed);
		return StandIn.screen(feed);
	}
}
