package com.dramenia.pigeon.parent;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.PhotoService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.views.PhotoViewActivityPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The parent's photo feed tab inside the main screen: the class teachers' photos from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PhotoFeedTest {
	private static final String PASSWORD = "secret8";

	@Test
	public void feedPagesToTheEndSavesOriginalsOpensTheViewerAndChatsWithTheAuthor() throws Exception {
		String teacher = "13800000011", parent = "13800000012";
		StandIn.backend();
		StandIn.signUp(teacher, PASSWORD);
		UserService.getInstance().login(teacher, PASSWORD);
		Clazz clazz = new Clazz();
		clazz.setName("小一班");
		clazz.setSchool(new School());
		clazz.getSchool().setName("阳光幼儿园");
		Teacher t = new Teacher();
		t.setName("李老师");
		clazz.setTeachers(List.of(t));
		clazz = new ClassService().createClass(clazz);
		User me = UserService.getInstance().getUser();
		me.setName("李老师");
		UserService.getInstance().update(me);
		Kid kid = new Kid();
		kid.setName("小明");
		Parent mother = new Parent();
		mother.setMobile(parent);
		kid.setParents(List.of(mother));
		new ClassService().joinClass(clazz, kid);
		String url = AppConfig.photoUrl + uploaded(devicePhoto());
		for (int i = 1; i <= 11; i++) {
			Photo photo = new Photo();
			photo.setImagerUrl(url);
			photo.setMessage("小一班照片" + i);
			new PhotoService().create(photo);
		}
		StandIn.signUp(parent, PASSWORD);
		UserService.getInstance().login(parent, PASSWORD);
		me = UserService.getInstance().getUser();
		mother.setName("小明妈妈");
		me.setParent(mother);
		UserService.getInstance().update(me);

		Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		MainTabActivity main = buildActivity(MainTabActivity.class, intent).setup().get();
		main.findViewById(R.id.main_tab_photo).performClick();
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "localActivityManager");
		PhotoFeedActivity feed = (PhotoFeedActivity) tabs.getCurrentActivity();
		PullToRefreshListView list = feed.findViewById(R.id.lv_photos);

		StandIn.waitFor(() -> rows(feed) == 10);
		assertTrue(screen(feed).startsWith("[李老师]\n刚刚\n小一班照片11\n[李老师]\n刚刚\n小一班照片10\n"));
		pull(list);
		StandIn.waitFor(() -> rows(feed) == 11);
		assertTrue(screen(feed).contains("小一班照片1\n"));
		pull(list);
		StandIn.waitFor(() -> "没有更多照片了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		assertEquals(11, rows(feed));

		View row = list.getRefreshableView().getChildAt(1);
		PhotoFeed first = (PhotoFeed) list.getRefreshableView().getItemAtPosition(1);
		View image = row.findViewById(R.id.iv_photo);
		StandIn.waitFor(() -> first.getUrl().getXxhdpi().equals(image.getTag(R.id.tag_photo_unload)));
		image.performClick();
		PopupWindow viewer = popup();
		assertTrue(viewer instanceof PhotoViewActivityPopWindow && viewer.isShowing());
		assertEquals("小一班照片11", viewer.getContentView().<TextView>findViewById(R.id.tv_content).getText().toString());
		viewer.dismiss();

		ShadowToast.reset();
		image.performLongClick();
		popup().getContentView().findViewWithTag("保存照片").performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("保存成功：") && new File(saved.substring(5)).length() > 0);

		row.findViewById(R.id.tv_author).performClick();
		Intent chat = shadowOf(feed).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(teacher, ((User) chat.getSerializableExtra("user")).getUsername());
	}

	/** ImageService.upload waits for its upload: the app calls it off the main thread. */
	private static String uploaded(File file) throws Exception {
		FutureTask<String> upload = new FutureTask<>(() -> new ImageService().upload(file.getPath()));
		new Thread(upload).start();
		StandIn.waitFor(upload::isDone);
		return upload.get();
	}

	private static File devicePhoto() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.png");
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A pull up on the list, as the gesture hands it over (only where the list offers it). */
	private static void pull(PullToRefreshListView list) {
		assertTrue(list.getMode().showFooterLoadingLayout());
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullUpToRefresh(list);
	}

	/** The feed rows: the tab is laid out first (tab screens aren't drawn under Robolectric). */
	private static int rows(PhotoFeedActivity feed) {
		View decor = feed.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40_000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 40_000);
		ListView list = feed.<PullToRefreshListView>findViewById(R.id.lv_photos).getRefreshableView();
		int rows = 0;
		for (int i = 0; i < list.getCount(); i++) {
			rows += list.getItemAtPosition(i) instanceof PhotoFeed ? 1 : 0;
		}
		return rows;
	}

	private static String screen(PhotoFeedActivity feed) {
		rows(feed);
		return StandIn.screen(feed);
	}
}
