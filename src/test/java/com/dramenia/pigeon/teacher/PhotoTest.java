/*
 * Runs PhotoActivity as the photo tab of MainTabActivity, with TabShadows hosting the tabs. Photos
 * are put on the server through PhotoService, and the device's images come from a ContentProvider
 * that media registers for MediaStore. Screens the tab opens for a result are built from the
 * intent the main screen recorded, and returnTo hands their result back through the main screen.
 * The list helpers call StandIn.layout first and then read either the adapter's items (photoRows)
 * or the rows on screen (taskRows, photoView), so they see the list as it is drawn now.
 */
package com.dramenia.pigeon.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.ClassSetup;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.StandIn;
import com.dramenia.pigeon.TabShadows;
import com.dramenia.pigeon.activities.PhotoActivity;
import com.dramenia.pigeon.activities.PickPhotoActivity;
import com.dramenia.pigeon.activities.teacher.EditorialPhotoActivity;
import com.dramenia.pigeon.activities.teacher.MainTabActivity;
import com.dramenia.pigeon.activities.teacher.PickPhotoAlbumActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Album;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.Task;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PhotoService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.views.PhotoViewActivityPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher's photo tab inside the main screen, against the backend stand-in and its photo
 * storage: upload from the device's photos, the lists, managing a photo, the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.HostingTabHost.class, TabShadows.HostingLocalActivityManager.class})
public class PhotoTest {
	@Test
	public void picksPhotosOfAnAlbumAndUploadsEachToTheClass() throws Exception {
		ClassSetup.teacherWithClass("13800000001", "老师0001", "实验小学", "一班");
		// One image is uploaded to photo storage; its address, prefixed with AppConfig.photoUrl,
		// backs every photo posted below.
		String earlier = AppConfig.photoUrl + StandIn.uploaded(StandIn.devicePhoto("Download/earlier.png", 10));
		// Eleven photos, one more than the first page's ten, so a page remains on the server.
		for (int i = 1; i <= 11; i++) {
			postPhoto(earlier, "照片" + i);
		}
		// a and c are small and b is over 512 KiB; media lists them as c, b, a.
		File a = StandIn.devicePhoto("DCIM/Camera/a.png", 1), b = largeDevicePhoto("DCIM/Camera/b.png");
		media(a, b, StandIn.devicePhoto("Pictures/Screenshots/c.png", 3));
		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		PhotoActivity photos = photoTab(main);
		StandIn.waitFor(() -> photoRows(photos).size() == 10);

		PickPhotoActivity picker = openPicker(main, photos);
		// All three device images: c in Screenshots, a and b in Camera.
		assertEquals(3, picker.<AdapterView<?>>findViewById(R.id.gv_gridview).getAdapter().getCount());
		picker.findViewById(R.id.btn_pick_album).performClick();
		Intent albums = shadowOf(picker).getNextStartedActivityForResult().intent;
		// Clears what the picker recorded, so the album request just taken isn't read again later.
		shadowOf(picker).clearNextStartedActivities();
		PickPhotoAlbumActivity cancelled = buildActivity(PickPhotoAlbumActivity.class, albums).setup().get();
		// The right button on the album picker cancels: it finishes without starting anything.
		StandIn.bar(cancelled).findViewById(R.id.btn_right).performClick();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());

		PickPhotoAlbumActivity albumPicker = buildActivity(PickPhotoAlbumActivity.class, albums).setup().get();
		String albumScreen = StandIn.screen(albumPicker);
		// The first entry counts every device image, 3 here; each folder is an album with its own
		// count.
		assertTrue(albumScreen, albumScreen.contains("相机胶卷\n(3)\n") && albumScreen.contains("Camera\n(2)\n")
				&& albumScreen.contains("Screenshots\n(1)\n"));
		tap(albumPicker.findViewById(R.id.lv_album), item -> ((Album) item).getBucketName().equals("Camera"));
		// The album choice is handed back to the picker as its result, which narrows the grid to
		// Camera's two images.
		shadowOf(picker).receiveResult(albums, shadowOf(albumPicker).getResultCode(), shadowOf(albumPicker).getResultIntent());
		AdapterView<?> grid = picker.findViewById(R.id.gv_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		tap(grid, item -> ((Photo) item).getImagerUrl().equals(a.getPath()));
		tap(grid, item -> ((Photo) item).getImagerUrl().equals(b.getPath()));
		// The counter shows the two selected images.
		assertEquals("2", picker.<TextView>findViewById(R.id.tv_number).getText().toString());
		picker.findViewById(R.id.btn_complete).performClick();
		returnTo(main, picker);
		StandIn.layout(photos); // a device draws the upload rows at once: each row binds its task's callbacks

		// Twelve rows: the first page's ten plus the two uploads, with no upload rows left.
		StandIn.waitFor(() -> photoRows(photos).size() == 12 && taskRows(photos).isEmpty());
		int large = 0;
		// The uploads lead the list; each is by this teacher and stored byte for byte as one of
		// the two files, and exactly one has b's length, so the large file arrived whole.
		for (Photo p : photoRows(photos).subList(0, 2)) {
			assertEquals("老师0001", p.getAuthor().getName());
			byte[] stored = StandIn.download(p.getUrl().getOriginal());
			assertTrue(Arrays.equals(stored, Files.readAllBytes(a.toPath())) || Arrays.equals(stored, Files.readAllBytes(b.toPath())));
			large += stored.length == b.length() ? 1 : 0;
		}
		assertEquals(1, large);

		// the next pages go on after the uploaded photos: each photo on the server shown once
		StandIn.pull(list(photos), true);
		// The server holds 13 photos, 11 posted and 2 uploaded, so the next page adds the one not
		// yet shown: 12 + 1.
		StandIn.waitFor(() -> photoRows(photos).size() == 13);
		StandIn.pull(list(photos), true);
		StandIn.waitFor(() -> "没有更多照片了".equals(ShadowToast.getTextOfLatestToast()));
		// Same ids in the same order as the server's own list of up to 20, so no photo is shown
		// twice or skipped.
		assertEquals(ids(new PhotoService().setLimit(20).loadMyPhotos()), ids(photoRows(photos)));
	}

	@Test
	public void aFailedUploadCanBeRetriedOrCancelledWithoutARecord() throws Exception {
		ClassSetup.teacherWithClass("13800000002", "老师0002", "实验小学", "二班");
		// Two small images, both in Camera.
		File a = StandIn.devicePhoto("DCIM/Camera/a.png", 4), b = StandIn.devicePhoto("DCIM/Camera/b.png", 5);
		media(a, b);
		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		PhotoActivity photos = photoTab(main);
		PickPhotoActivity picker = openPicker(main, photos);
		AdapterView<?> grid = picker.findViewById(R.id.gv_gridview);
		tap(grid, item -> ((Photo) item).getImagerUrl().equals(a.getPath()));
		tap(grid, item -> ((Photo) item).getImagerUrl().equals(b.getPath()));
		picker.findViewById(R.id.btn_complete).performClick();

		String uploadHost = AppConfig.uploadUrl;
		// Uploads fail while uploadUrl is on StandIn.closedAddress(); it is restored once both
		// failures show, so the retry below reaches the real upload host.
		AppConfig.uploadUrl = StandIn.closedAddress();
		returnTo(main, picker);
		// With limit -1 the split keeps trailing pieces, so length 3 means the failure text
		// appears exactly twice, once for each upload.
		StandIn.waitFor(() -> screen(photos).split("照片上传失败", -1).length == 3);
		AppConfig.uploadUrl = uploadHost;
		taskRows(photos).get(0).findViewById(R.id.iv_avatar).performClick(); // one's own: nothing opens
		taskRows(photos).get(0).findViewById(R.id.tv_author).performClick();

		for (View row : taskRows(photos)) {
			Task task = (Task) row.getTag();
			// a is retried and b is cancelled.
			row.findViewById(task.getImageUrl().equals(a.getPath()) ? R.id.btn_reset : R.id.btn_cancel).performClick();
		}
		// Only the retried photo ends up in the list.
		StandIn.waitFor(() -> photoRows(photos).size() == 1 && taskRows(photos).isEmpty());
		// A refresh from the top (false) reloads from the server; the one row left must hold a's
		// bytes.
		StandIn.pull(list(photos), false);
		StandIn.waitFor(() -> !list(photos).isRefreshing() && photoRows(photos).size() == 1);
		assertArrayEquals(Files.readAllBytes(a.toPath()), StandIn.download(photoRows(photos).get(0).getUrl().getOriginal()));
		// Exactly one photo on the server: the cancelled upload left no record.
		assertEquals(1, new PhotoService().loadMyPhotos().size());
	}

	@Test
	public void thePickerOffersItsAlbumsOnADeviceWithoutPhotosAndAfterARotation() throws Exception {
		ClassSetup.teacherWithClass("13800000006", "老师0006", "实验小学", "六班");
		// An empty media store.
		media();
		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		PickPhotoActivity empty = openPicker(main, photoTab(main));
		empty.findViewById(R.id.btn_pick_album).performClick();
		Intent albums = shadowOf(empty).getNextStartedActivityForResult().intent;
		// Even with no images, the album list starts with the all-images entry at 0.
		assertTrue(StandIn.screen(buildActivity(PickPhotoAlbumActivity.class, albums).setup().get()).startsWith("相机胶卷\n(0)\n相册"));

		media(StandIn.devicePhoto("DCIM/Camera/a.png", 8));
		// The picker is rebuilt from the same intent, as a rotation would do, with one device
		// image now registered.
		ActivityController<PickPhotoActivity> rotated = buildActivity(PickPhotoActivity.class, empty.getIntent()).setup().recreate();
		AdapterView<?> grid = rotated.get().findViewById(R.id.gv_gridview);
		StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		rotated.get().findViewById(R.id.btn_pick_album).performClick();
		albums = shadowOf(rotated.get()).getNextStartedActivityForResult().intent;
		String albumScreen = StandIn.screen(buildActivity(PickPhotoAlbumActivity.class, albums).setup().get());
		assertTrue(albumScreen, albumScreen.contains("相机胶卷\n(1)\n") && albumScreen.contains("Camera\n(1)\n"));
	}

	@Test
	public void listsMineAllAndByClassAndPagesToTheEnd() throws Exception {
		Clazz mine = ClassSetup.teacherWithClass("13800000003", "老师0003", "实验小学", "三班");
		Clazz shared = ClassSetup.teacherWithClass("13800000004", "老师0004", "实验小学", "四班");
		Teacher me = new Teacher();
		me.setMobile("13800000003");
		// 13600000003 also joins 四班, the class 13600000004 created.
		new ClassService().joinClass(shared, me);
		UserService.getInstance().login("13800000003", ClassSetup.PASSWORD);
		String url = AppConfig.photoUrl + StandIn.uploaded(StandIn.devicePhoto("DCIM/Camera/a.png", 6));
		// Eleven photos by 13600000003, and one more by 13600000004 below.
		for (int i = 1; i <= 11; i++) {
			postPhoto(url, "三班照片" + i);
		}
		UserService.getInstance().login("13800000004", ClassSetup.PASSWORD);
		postPhoto(url, "四班老师的照片");
		UserService.getInstance().login("13800000003", ClassSetup.PASSWORD);

		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		PhotoActivity photos = photoTab(main);
		// The list opens on 13600000003's own photos: ten of the eleven, newest first, without the
		// other teacher's photo.
		StandIn.waitFor(() -> photoRows(photos).size() == 10);
		assertEquals("三班照片11", photoRows(photos).get(0).getMessage());

		// two deletes, then the next page goes on where the list ends: each photo left shown once
		delete(photos, "三班照片11");
		delete(photos, "三班照片10");
		// After two deletes, eight rows show and nine photos are left. A next page that started at
		// the tenth photo would find nothing, yet the list reaches nine.
		StandIn.pull(list(photos), true);
		StandIn.waitFor(() -> photoRows(photos).size() == 9);
		StandIn.pull(list(photos), true);
		StandIn.waitFor(() -> "没有更多照片了".equals(ShadowToast.getTextOfLatestToast()));
		// Once the end is reached, only pull-from-start is left.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(photos).getMode());
		List<String> left = new ArrayList<>();
		photoRows(photos).forEach(p -> left.add(p.getMessage()));
		assertEquals(List.of("三班照片9", "三班照片8", "三班照片7", "三班照片6", "三班照片5", "三班照片4", "三班照片3",
				"三班照片2", "三班照片1"), left);

		// The class list must be loaded before the title popup offers its entries.
		StandIn.waitFor(() -> ReflectionHelpers.getField(photos, "classes") != null);
		StandIn.bar(photos).findViewById(R.id.ll_title_actionbar).performClick();
		// The null entry stands for all photos.
		tap(StandIn.popup().getContentView().findViewById(R.id.lv_listview), item -> item == null);
		// All photos takes in the other teacher's 四班 photo, the newest, and brings back paging at
		// the end.
		StandIn.waitFor(() -> photoRows(photos).size() == 10 && photoRows(photos).get(0).getMessage().equals("四班老师的照片"));
		assertEquals("全部照片", StandIn.bar(photos).<TextView>findViewById(R.id.tv_title).getText().toString());
		assertEquals(PullToRefreshBase.Mode.BOTH, list(photos).getMode());
		StandIn.bar(photos).findViewById(R.id.ll_title_actionbar).performClick();
		// Choosing 三班 shows its nine photos, newest first.
		tap(StandIn.popup().getContentView().findViewById(R.id.lv_listview), item -> item != null && ((Clazz) item).getName().equals("三班"));
		StandIn.waitFor(() -> photoRows(photos).size() == 9 && photoRows(photos).get(0).getMessage().equals("三班照片9"));
		assertEquals("三班", StandIn.bar(photos).<TextView>findViewById(R.id.tv_title).getText().toString());

	}

	@Test
	public void longPressEditsTheCaptionSavesTheOriginalAndDeletesAndATapOpensTheViewer() throws Exception {
		ClassSetup.teacherWithClass("13800000005", "老师0005", "实验小学", "五班");
		String url = AppConfig.photoUrl + StandIn.uploaded(StandIn.devicePhoto("DCIM/Camera/a.png", 7));
		postPhoto(url, "春游");
		postPhoto(url, "运动会");
		MainTabActivity main = (MainTabActivity) StandIn.mainScreen().get();
		PhotoActivity photos = photoTab(main);
		StandIn.waitFor(() -> photoRows(photos).size() == 2);

		photoView(photos, "运动会").performLongClick();
		menuItem("编辑文字").performClick();
		// The editor is started for a result through the main screen.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		EditorialPhotoActivity editor = buildActivity(EditorialPhotoActivity.class, edit).setup().get();
		EditText caption = editor.findViewById(R.id.et_content);
		assertEquals("运动会", caption.getText().toString());
		caption.setText("秋季运动会");
		StandIn.bar(editor).findViewById(R.id.btn_right).performClick();
		returnTo(main, editor);
		// The edited caption keeps its place first among the server's photos.
		StandIn.waitFor(() -> myMessages().equals(List.of("秋季运动会", "春游")));
		assertTrue(screen(photos).contains("秋季运动会"));

		// Cleared so the wait below sees only the toast from the save.
		ShadowToast.reset();
		photoView(photos, "春游").performLongClick();
		menuItem("保存照片").performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String saved = ShadowToast.getTextOfLatestToast();
		// After its prefix the toast gives the saved file's path, and that file must exist with
		// content.
		assertTrue(saved, saved.startsWith("保存成功：") && saved.contains("/beixin_image/"));
		assertTrue(new File(saved.substring("保存成功：".length())).length() > 0);

		View image = photoView(photos, "春游");
		// Waits until the image's unload tag holds the xxhdpi URL of 春游, the second row, before
		// tapping it.
		StandIn.waitFor(() -> photoRows(photos).get(1).getUrl().getXxhdpi().equals(image.getTag(R.id.tag_photo_unload)));
		image.performClick();
		PopupWindow viewer = StandIn.popup();
		assertTrue(viewer instanceof PhotoViewActivityPopWindow && viewer.isShowing());
		// The viewer fills the screen and shows the photo's caption, with its xxhdpi URL as the
		// image's tag.
		assertEquals(List.of(MATCH_PARENT, MATCH_PARENT), List.of(viewer.getWidth(), viewer.getHeight()));
		assertEquals("春游", viewer.getContentView().<TextView>findViewById(R.id.tv_content).getText().toString());
		assertEquals(photoRows(photos).get(1).getUrl().getXxhdpi(), viewer.getContentView().findViewById(R.id.iv_photo).getTag());
		viewer.dismiss();

		delete(photos, "春游");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("秋季运动会"), myMessages());
	}

	// ------------------------------------------------------------------ accounts and data

	private static void postPhoto(String url, String message) throws Exception {
		// Creates the photo under whichever account is logged in, with the given image address and
		// caption.
		Photo photo = new Photo();
		photo.setImagerUrl(url);
		photo.setMessage(message);
		new PhotoService().create(photo);
	}

	/** The captions of the logged-in teacher's photos on the server, newest first. */
	private static List<String> myMessages() {
		// Any exception is rethrown unchecked, so callers such as a waitFor condition need not
		// declare one.
		List<String> out = new ArrayList<>();
		try {
			new PhotoService().loadMyPhotos().forEach(p -> out.add(p.getMessage()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** A noisy PNG over 512 KiB on the device's storage: the app uploads it in chunks. */
	private static File largeDevicePhoto(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		// 520 × 400 = 208,000 pixels of seeded random colour. PNG compression gains almost nothing
		// on noise, so at 3 bytes a pixel the file comes to about 624,000 bytes, above the 524,288
		// of 512 KiB; seed 1 gives the same image on every run.
		BufferedImage image = new BufferedImage(520, 400, BufferedImage.TYPE_INT_RGB);
		Random noise = new Random(1);
		for (int x = 0; x < 520; x++) {
			for (int y = 0; y < 400; y++) {
				image.setRGB(x, y, noise.nextInt());
			}
		}
		ImageIO.write(image, "png", file);
		assertTrue(file.length() > 512 * 1024);
		return file;
	}

	/** The device's media store: an image row per file, newest first; the bucket is the folder. */
	private static void media(File... files) {
		// Registers a provider under MediaStore.AUTHORITY that answers every query the same way,
		// ignoring uri, selection, arguments and order. A later call changes what queries return,
		// as the rotation test relies on.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				// Rows run from the last file to the first with _ID = index + 1, so media(a, b, c)
				// yields c (3), then b (2), then a (1).
				for (int i = files.length - 1; i >= 0; i--) {
					File f = files[i];
					Object[] row = new Object[projection.length];
					for (int c = 0; c < projection.length; c++) {
						switch (projection[c]) {
							case MediaStore.Images.Media._ID: row[c] = i + 1; break;
							case MediaStore.Images.Media.DATA: row[c] = f.getPath(); break;
							case MediaStore.Images.Media.DISPLAY_NAME: case MediaStore.Images.Media.TITLE: row[c] = f.getName(); break;
							case MediaStore.Images.Media.SIZE: row[c] = f.length(); break;
							// Files in one folder share a bucket id, the hash of the folder's
							// path, and the bucket's name is the folder's name.
							case MediaStore.Images.ImageColumns.BUCKET_ID: row[c] = f.getParent().hashCode(); break;
							case MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME: row[c] = f.getParentFile().getName(); break;
							// Columns not listed come back null.
							default: row[c] = null;
						}
					}
					cursor.addRow(row);
				}
				return cursor;
			}

			@Override
			public String getType(Uri uri) {
				// Type lookups, inserts, deletes and updates do nothing.
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	// ------------------------------------------------------------------ screens

	private static PhotoActivity photoTab(MainTabActivity main) {
		main.findViewById(R.id.main_tab_photo).performClick();
		return StandIn.currentTab(main);
	}

	/** Camera button, "选择图片": the photo grid the tab opens through the main screen. */
	private static PickPhotoActivity openPicker(MainTabActivity main, PhotoActivity photos) throws Exception {
		// The tab's private fields classes and photoUploadToken are set by its loading; the camera
		// button is pressed only after both are set.
		StandIn.waitFor(() -> ReflectionHelpers.getField(photos, "classes") != null
				&& ReflectionHelpers.getField(photos, "photoUploadToken") != null);
		StandIn.bar(photos).findViewById(R.id.btn_right).performClick();
		menuItem("选择图片").performClick();
		// The picker is started for a result through the main screen, whose shadow records the
		// intent.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		PickPhotoActivity picker = buildActivity(PickPhotoActivity.class, pick).setup().get();
		AdapterView<?> grid = picker.findViewById(R.id.gv_gridview);
		StandIn.waitFor(() -> grid.getAdapter() != null);
		return picker;
	}

	/** Hands what a screen opened for a result back to the main screen, which passes it to its tab. */
	private static void returnTo(MainTabActivity main, Activity finished) {
		// The finished screen's own intent is passed as the request, which lets receiveResult find
		// the request it answers.
		assertTrue(finished.isFinishing());
		shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** A row of the menu that popped up last. */
	private static View menuItem(String text) {
		// Menu rows are tagged with their text.
		return StandIn.popup().getContentView().findViewWithTag(text);
	}

	/** Taps the first entry of a list or grid whose item matches. */
	private static void tap(AdapterView<?> list, Predicate<Object> which) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (which.test(list.getAdapter().getItem(i))) {
				// A fresh row from getView(i, null, list) is clicked, so entries off screen can be
				// tapped too; i serves as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no such entry");
	}

	private static PullToRefreshListView list(PhotoActivity photos) {
		return photos.findViewById(R.id.lv_photos);
	}

	private static String screen(PhotoActivity photos) {
		// Laid out first so that rows added since the last pass are in the text.
		StandIn.layout(photos);
		return StandIn.screen(photos);
	}

	private static List<Photo> photoRows(PhotoActivity photos) {
		StandIn.layout(photos);
		AdapterView<?> rows = list(photos).getRefreshableView();
		List<Photo> out = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Adapter items, so rows off screen count too; upload-task items are skipped.
			if (rows.getAdapter().getItem(i) instanceof Photo) {
				out.add((Photo) rows.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** Long press on the photo with this caption, "删除照片", and yes: the row leaves the list. */
	private static void delete(PhotoActivity photos, String message) throws Exception {
		int shown = photoRows(photos).size();
		// Waits for the list to shrink by one, so the delete has finished by the time this
		// returns.
		StandIn.longPress(photoView(photos, message));
		menuItem("删除照片").performClick();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> photoRows(photos).size() == shown - 1);
	}

	private static List<Integer> ids(List<Photo> photos) {
		List<Integer> out = new ArrayList<>();
		photos.forEach(p -> out.add(p.getId()));
		return out;
	}

	/** The upload rows on screen (each row's tag is its task). */
	private static List<View> taskRows(PhotoActivity photos) {
		StandIn.layout(photos);
		ListView rows = list(photos).getRefreshableView();
		List<View> out = new ArrayList<>();
		// Only the rows on screen are seen.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).getTag() instanceof Task) {
				out.add(rows.getChildAt(i));
			}
		}
		return out;
	}

	/** The picture of the photo row with this caption. */
	private static View photoView(PhotoActivity photos, String message) {
		StandIn.layout(photos);
		ListView rows = list(photos).getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Maps each visible child to its adapter position to read its item, since child index
			// and position differ once the list scrolls or has headers.
			Object item = rows.getItemAtPosition(rows.getPositionForView(rows.getChildAt(i)));
			if (item instanceof Photo && message.equals(((Photo) item).getMessage())) {
				return rows.getChildAt(i).findViewById(R.id.iv_photo);
			}
		}
		// Thrown when the photo's row isn't on screen.
		throw new AssertionError("no photo " + message);
	}
}
