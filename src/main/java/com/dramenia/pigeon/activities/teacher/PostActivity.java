/*
 * Shows a teacher's posts in a pull-to-refresh list loaded by a ModelLoader whose query depends on
 * the sort field: MYPOST loads the teacher's own posts, ALLPOST loads all posts, and any other
 * value is used as a class id. Pulling down reloads the first page, pulling up appends the next
 * one, and onLoadFinished merges each result into the adapter. The adapter draws each post either
 * as scheduled or as already sent. A class list fetched on every resume decides whether the create
 * button opens the editor and whether the sort popup can open. Deleting goes through a confirm
 * dialog and the submit callbacks, with deletingPost and deleteResult carrying state between the
 * steps.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PostService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.utils.NotificationReceiver;
import com.dramenia.pigeon.utils.SendToWeChat;
import com.dramenia.pigeon.views.PostClassifyPopWindow;
import com.dramenia.pigeon.views.SharePopWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class PostActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<List<Post>>,
		NetworkErrorFragment.NetworkErrorListener {

	/**
	 * Backing list handed to the adapter; deletedPostRefreshView removes from it directly and then
	 * notifies the adapter.
	 */
	private List<Post> posts = new ArrayList<Post>();
	private PullToRefreshListView postPullToRefreshView;
	private ModelAdapter<Post> adapter;
	private ModelLoader<List<Post>, String> modelLoader;
	/**
	 * Both sort keys double as action-bar titles; any other sort value is a class id string.
	 */
	private static final String ALLPOST = "全部通知";
	private static final String MYPOST = "我的通知";
	private SendToWeChat sender;
	/**
	 * Read by the loader on every reload to choose the query; set to MYPOST in onCreate and
	 * otherwise changed only by the class popup listener.
	 */
	private String sort;
	private TextView createPostTextView;
	private RequestsBroadcastReceiver requestsReceiver;
	/**
	 * Written by submitInBackground and read by onSubmitted. Only one pending delete is tracked,
	 * so a second deletePost before the first submit finishes replaces deletingPost.
	 */
	private boolean deleteResult;
	private Post deletingPost;
	PostService postService = new PostService();
	/**
	 * Replaced in onCreate by the service's current user; its username decides delete visibility
	 * and whether avatar clicks open a chat.
	 */
	User me = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initModelLoader and initActionBar, since both the first load and the
		// title read getSort.
		sort = MYPOST;
		setContentView(R.layout.activity_teacher_post);
		me = UserService.getInstance().getUser();
		showLoadingView();
		initData();
		// onLoadFinished uses the adapter and list view, so these exist before the loader is
		// started.
		initPullToRefreshListView();
		initModelLoader();
		initActionBar();
		initViews();
		initReceiver();
	}

	/**
	 * 初始化
	 */
	private void initData() {
		sender = new SendToWeChat(this);
	}

	/**
	 * 判断班级数量
	 */
	private List<Clazz> classes = null;

	private void findClass() {
		// Any exception while fetching falls back to an empty list, so onPostExecute always gets a
		// list and the create button is bound to show the waiting toast.
		new AsyncTask<Void, Void, List<Clazz>>() {
			@Override
			protected List<Clazz> doInBackground(Void... voids) {
				ClassService classService = new ClassService();
				List<Clazz> list;
				try {
					list = classService.findClass();
				} catch (Exception e) {
					e.printStackTrace();
					list = new ArrayList<Clazz>();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Clazz> clazzs) {
				super.onPostExecute(clazzs);
				if (clazzs != null) {
					classes = clazzs;
					// Rebinding on each resume keeps the create button in step with the latest
					// class count.
					bindCreatePostButton(clazzs);
				}
			}
		}.execute();
	}

	private void bindCreatePostButton(List<Clazz> classes) {
		if (classes == null || classes.isEmpty()) {
			createPostTextView.setOnClickListener(v -> startCreatePostActivity(false));
		} else {
			createPostTextView.setOnClickListener(v -> startCreatePostActivity(true));
		}
		joinRequest();
	}

	/**
	 * 初始化广播接收器
	 */
	protected void initReceiver() {
		requestsReceiver = new RequestsBroadcastReceiver();
		// Only broadcasts with this exact action refresh the request badge; the receiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter_Request = new IntentFilter(
				"com.dramenia.pigeon.activities.PostActivity");
		registerReceiver(requestsReceiver, intentFilter_Request);
	}

	/**
	 * 初始化数据加载器
	 */
	private void initModelLoader() {
		modelLoader = new ModelLoader<List<Post>, String>(this) {
			@Override
			public List<Post> loadInBackground() {
				// isReload separates a reload, which fetches the first page for the current sort,
				// from a pull-up, which asks the service for the next page.
				if (isReload()) {
					try {
						// For example sort "42" matches neither key and calls classPostFind("42").
						return getSort().equals(MYPOST) ? postService
								.teacherPostFind() : getSort().equals(ALLPOST) ? postService
								.find() : postService.classPostFind(getSort());
					} catch (Exception e) {
						// The error is shown on the UI thread through catchException, then the
						// empty list below is returned, which onLoadFinished handles as an empty
						// page.
						runOnUiThread(() -> catchException(e));
					}
				} else {
					try {
						return postService.loadMore();
					} catch (Exception e) {
						runOnUiThread(() -> catchException(e));
					}
				}
				return new ArrayList<Post>();
			}
		};
		NotificationReceiver notificationReceiver = new NotificationReceiver();
		modelLoader.registerObserver(notificationReceiver);
		// Loader id 0; onCreateLoader hands back the prebuilt modelLoader instead of creating a
		// new one.
		getLoaderManager().initLoader(0, null, this);
	}

	private void initActionBar() {
		customizeActionBar()
				.setRightButtonVisibility(View.INVISIBLE)
				.setTitle(getSort())
				.setTitleButtonIcon(R.drawable.icon_arr_down)
				.setTitleClickListener(v->showPostClassification(v))
				.setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
				.setLeftButtonText("")
				.setLeftButtonClickListener(v->openOrCloseLeft()).show();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		createPostTextView = (TextView) findViewById(R.id.tv_create_post);
	}

	/**
	 * 初始化列表
	 */
	private void initPullToRefreshListView() {
		postPullToRefreshView = (PullToRefreshListView) findViewById(R.id.plv_post_list);
		// BOTH allows pull-down and pull-up; onLoadFinished narrows this to PULL_FROM_START after
		// an empty page and restores BOTH on reload.
		postPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		postPullToRefreshView
				.getLoadingLayoutProxy()
				.setReleaseLabel(
						getResources().getString(R.string.refresh_release));
		// The (true, false) proxy is the top header and (false, true) the bottom footer, so each
		// direction gets its own pull label.
		postPullToRefreshView
				.getLoadingLayoutProxy(true, false)
				.setPullLabel(
						getResources().getString(R.string.refresh_start_pull));
		postPullToRefreshView
				.getLoadingLayoutProxy(false, true)
				.setPullLabel(
						getResources().getString(R.string.refresh_end_pull));
		postPullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel(
				getResources().getString(R.string.loding_text));
		postPullToRefreshView.setEmptyView(View.inflate(this,
				R.layout.layout_post_empty, null));
		adapter = new ModelAdapter<Post>(this,
				R.layout.activity_post_list_item, posts) {
			@Override
			protected void bindModelToView(final Post model, View view) {
				$(view).textView(R.id.tv_post_content).setText(model.getMessage());
				// The delete link is visible only on posts whose author username equals the
				// current user's; its listener is attached either way.
				if (me.getUsername().equals(
						model.getAuthor().getUsername())) {
					$(view).textView(R.id.tv_delete).setVisibility(View.VISIBLE);
				} else {
					$(view).textView(R.id.tv_delete).setVisibility(View.GONE);
				}
				$(view).textView(R.id.tv_delete).setOnClickListener(v->deletePost(model));

				$(view).textView(R.id.tv_transmit).setOnClickListener(v->showSharePopWindow(model));

				// A sentAt later than now marks a scheduled post: read counts are hidden, the
				// planned time is shown, and the current user's name and avatar are used.
				if (model.getSentAt().getTime() > new Date().getTime()) {
					$(view).textView(R.id.tv_read_count).setVisibility(View.GONE);
					$(view).textView(R.id.tv_unread_count).setVisibility(View.GONE);

					SimpleDateFormat sentAtDateFormat = new SimpleDateFormat(" MM-dd HH:mm");
					$(view).textView(R.id.tv_will_send_time).setText("此通知将于 " +
							sentAtDateFormat.format(model.getSentAt()) + " 准时发送");
					$(view).textView(R.id.tv_will_send_time).setVisibility(View.VISIBLE);
					$(view).textView(R.id.tv_sentAt).setVisibility(View.INVISIBLE);
					$(view).textView(R.id.tv_author).setText(me.getName());
					$(view).roundedImageView(R.id.iv_avatar, me.getAvatar(),
							getResources().getDimensionPixelSize(R.dimen.icon_large));
				} else {
					$(view).textView(R.id.tv_author).setText(model.getAuthor().getName());
					// A null avatar leaves the image view untouched rather than loading anything.
					if (model.getAuthor().getAvatar() != null) {
						$(view).roundedImageView(R.id.iv_avatar, model.getAuthor().getAvatar(),
								getResources().getDimensionPixelSize(R.dimen.icon_large));
					}
					$(view).textView(R.id.tv_author).setOnClickListener(v->onAvatarClick(model.getAuthor()));
					view.findViewById(R.id.iv_avatar).setOnClickListener(v->onAvatarClick(model.getAuthor()));

					$(view).textView(R.id.tv_sentAt).setVisibility(View.VISIBLE);
					$(view).textView(R.id.tv_will_send_time).setVisibility(View.GONE);

					$(view).textView(R.id.tv_read_count).setVisibility(View.VISIBLE);
					$(view).textView(R.id.tv_unread_count).setVisibility(View.VISIBLE);
					// Tapping either count opens the matching read or unread contacts screen for
					// this post.
					$(view).textView(R.id.tv_read_count).setText(model.getParentsOfRead().toString() + " 已读");
					$(view).textView(R.id.tv_unread_count).setText(model.getParentsOfUnread().toString() + " 未读");
					$(view).textView(R.id.tv_unread_count).setOnClickListener(v->startPostUnreadContactsActivity(model));
					$(view).textView(R.id.tv_read_count).setOnClickListener(v->startPostReadContactsActivity(model));
					$(view).textView(R.id.tv_sentAt).setText(sentAtFormat(model.getSentAt()));
					$(view).textView(R.id.tv_sentAt).setVisibility(View.VISIBLE);
				}
			}
		};
		postPullToRefreshView.setAdapter(adapter);
		postPullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> listViewPullToRefreshBase) {
						// Pull-down refetches the first page for the current sort.
						modelLoader.reload();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> listViewPullToRefreshBase) {
						// Pull-up sends loadInBackground down its loadMore branch.
						modelLoader.loadMore();
					}
				});
	}

	/**
	 * Picks the coarsest label that fits: a sentAt a minute or more ahead gives the full date, at
	 * most one minute ago gives the just-now string, up to 60 minutes gives "N" plus the
	 * minutes-ago string, then today, yesterday or the day before plus HH:mm, and otherwise "
	 * MM-dd HH:mm". For example 90 minutes ago on the same calendar day gives minute 90, which
	 * skips the minute branches and yields the today label plus the time. Day matching compares
	 * yyyy-MM-dd strings in the default time zone.
	 */
	final String sentAtFormat(Date sentAt) {
		if (sentAt == null) return "";

		Date now = new Date();
		long nowSeconds = now.getTime() / 1000;
		long sentSeconds = sentAt.getTime() / 1000;
		// Kept as a double so dividing by 60 keeps the fraction that Math.ceil rounds up.
		double time = (double) nowSeconds - sentSeconds;
		SimpleDateFormat timeFormat = new SimpleDateFormat(" HH:mm");
		SimpleDateFormat resultDateFormat = new SimpleDateFormat(" MM-dd HH:mm");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		String dateOfToday, dateOfYesterday, dateOfTheDayBeforeYesterday, dateOfSentAt;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(now);

		dateOfToday = dateFormat.format(now);

		// Calendar rolls months and years, so stepping back a day from the first of a month still
		// yields the right yesterday string.
		calendar.add(Calendar.DATE, -1);
		dateOfYesterday = dateFormat.format(calendar.getTime());

		calendar.add(Calendar.DATE, -1);
		dateOfTheDayBeforeYesterday = dateFormat.format(calendar.getTime());

		dateOfSentAt = dateFormat.format(sentAt);

		// Seconds are rounded up to whole minutes, so a post sent 1 to 60 seconds ago gives 1 and
		// one sent in this second (or less than a minute ahead) gives 0, both "just now"; one sent
		// 61 seconds ago gives 2. A sentAt a minute or more ahead gives below 0, so such posts get
		// the full date.
		int minute = (int) Math.ceil(time / 60);

		String result;
		if (minute < 0) {
			result = resultDateFormat.format(sentAt);
		} else if (minute <= 1) {
			result = getResources().getString(R.string.date_just);
		} else if (minute <= 60) {
			result = minute + " " + getResources().getString(R.string.date_minutes_ago);
		} else if (dateOfSentAt.equals(dateOfToday)) {
			result = getResources().getString(R.string.date_today) +
					timeFormat.format(sentAt);
		} else if (dateOfSentAt.equals(dateOfYesterday)) {
			result = getResources().getString(R.string.date_yesterday) +
					timeFormat.format(sentAt);
		} else if (dateOfSentAt.equals(dateOfTheDayBeforeYesterday)) {
			result = getResources().getString(R.string.date_day_before_yesterday) +
					timeFormat.format(sentAt);
		} else {
			result = resultDateFormat.format(sentAt);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching classes on each resume also refreshes the request badge through
		// bindCreatePostButton.
		findClass();
		joinRequest();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestsReceiver != null)
			unregisterReceiver(requestsReceiver);
	}

	/**
	 * 请求数量
	 */
	private void joinRequest() {
		// The badge shows only when at least one request is counted.
		int count = RequestService.getInstance().getAllRequestsCount();
		customizeActionBar().setLeftNewRequestMsg(count > 0).show();
	}

	@Override
	public Loader<List<Post>> onCreateLoader(int id, Bundle bundle) {
		return modelLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Post>> listLoader, List<Post> posts) {
		adapter.notifyDataSetChanged();
		postPullToRefreshView.onRefreshComplete();
		// On a reload the old items are cleared before the new page is added, and the loading view
		// shown in onCreate is hidden.
		if (modelLoader.isReload()) {
			adapter.clear();
			hideLoadingView();
			postPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		// A null or empty page shows a toast and turns pull-up off. Because a reload first resets
		// the mode to BOTH, a reload that returns nothing still ends in PULL_FROM_START.
		if (posts == null || posts.isEmpty()) {
			showMessageToast(getResources().getString(
					R.string.post_scroll_to_bottom));
			postPullToRefreshView
					.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			adapter.addAll(posts);
		}
		joinRequest();
	}

	@Override
	public void onLoaderReset(Loader<List<Post>> listLoader) {
	}

	/**
	 * 打开或关闭抽屉布局
	 */
	protected void openOrCloseLeft() {
		// Requires this activity to be hosted inside MainTabActivity; the drawer and its left
		// panel are taken from that parent.
		DrawerLayout leftDrawer = ((MainTabActivity) getParent()).mDrawerLayout;
		RelativeLayout leftRelative = (RelativeLayout) ((MainTabActivity) getParent()).mDrawerLayout
				.findViewById(R.id.left_drawer);
		if (leftDrawer.isDrawerOpen(Gravity.LEFT)) {
			leftDrawer.closeDrawer(leftRelative);
		} else {
			leftDrawer.openDrawer(leftRelative);
		}
	}

	/**
	 * 点击显示popuwindow
	 *
	 * @param view
	 */
	private void showPostClassification(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 如果输入法处于激活状态，则隐藏
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Before findClass has finished, or when the teacher has no class, a toast is shown
		// instead of the popup.
		if (classes == null || classes.isEmpty()) {
			showMessageToast("您还没有加入班级!");
		} else {
			new PostClassifyPopWindow(this, view, classes, sort)
					.setListener(new PostClassificationPopWindowListener());
		}
	}

	/**
	 * Callers set sort first, because refreshPostList makes the loader read it; the action bar is
	 * rebuilt only to change the title.
	 */
	private void switchSort(String title) {
		customizeActionBar()
				.setRightButtonVisibility(View.INVISIBLE)
				.setTitle(title)
				.setTitleButtonIcon(R.drawable.icon_arr_down)
				.setTitleClickListener(v -> showPostClassification(v))
				.setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
				.setLeftButtonText("")
				.setLeftButtonClickListener(v->openOrCloseLeft()).show();
		refreshPostList();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// exit runs on back key release, and the event still goes on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void reloadListener() {
		// Removes the error fragment and retries the query for the current sort.
		removeNetworkErrorFragment(R.id.rl_network_error_container);
		modelLoader.reload();
	}

	@Override
	public void catchException(Exception ex) {
		super.catchException(ex);
		// Failures from the loader also come here, so load errors show the network error fragment
		// in its container.
		showNetworkErrorFragment(ex, R.id.rl_network_error_container);
	}

	/**
	 * 跳转到创建活动
	 *
	 * @param hasClass
	 */
	private void startCreatePostActivity(Boolean hasClass) {
		if (hasClass){
			Intent intent = new Intent(this, CreatePostActivity.class);
			startActivity(intent);
		}else {
			showMessageToast("您还没有班级，请耐心等待审核!");
		}
	}

	/**
	 * 删除通知
	 */
	final void deletePost(final Post post) {
		deletingPost = post;
		// The confirm button calls submit on the service worker manager, and the overrides below
		// handle the outcome: submitInBackground deletes, then onSubmitted or onError reports the
		// result.
		showMessageDialog(
				getResources().getString(R.string.delete_post_tips),
				getResources().getString(R.string.cancel),
				getResources().getString(R.string.confirm),
				(dialog, which) -> getServiceWorkerManager().submit());
	}

	@Override
	public void submitInBackground() throws Exception {
		super.submitInBackground();
		// Stored so onSubmitted can choose between removing the row and the failure toast.
		deleteResult = postService.delete(deletingPost);
	}

	@Override
	public void onSubmitted() {
		super.onSubmitted();
		if (deleteResult) {
			deletedPostRefreshView(deletingPost);
			showMessageToast("删除成功");
		} else {
			showMessageToast("删除失败");
		}
	}

	@Override
	public void onError(Exception e) {
		super.onError(e);
		showMessageToast("删除失败");
	}

	/**
	 * 删除刷新
	 *
	 * @param post
	 */
	private void deletedPostRefreshView(Post post) {
		// Removes the row from the backing list; when no rows remain, the current sort is
		// reloaded.
		posts.remove(post);
		if (posts == null || posts.isEmpty()) {
			refreshPostList();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoading() {
		super.onLoading();
	}

	public void onAvatarClick(User user) {
		// Tapping one's own name or avatar does nothing; any other author opens a chat with that
		// User in the "user" extra.
		if (!me.getUsername().equals(user.getUsername())) {
			startChatActivity(user);
		}
	}

	private void startChatActivity(User user) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * 跳转到通知未读联系人列表
	 *
	 * @param model
	 */
	final void startPostUnreadContactsActivity(Post model) {
		Intent intent = new Intent(this,
				PostUnreadContactsActivity.class);
		// The whole post travels in the "post" extra.
		intent.putExtra("post", model);
		startActivity(intent);
	}

	/**
	 * 跳转到通知已读联系人列表
	 *
	 * @param model
	 */
	final void startPostReadContactsActivity(Post model) {
		Intent intent = new Intent(this,
				PostReadContactsActivity.class);
		intent.putExtra("post", model);
		startActivity(intent);
	}

	/**
	 * 显示微信popWindow
	 *
	 * @param model
	 */
	final void showSharePopWindow(Post model) {
		// The popup is anchored to the root container; its two choices build the same link and
		// title and differ only in the first flag given to sendWebPages.
		new SharePopWindow(this, findViewById(R.id.ll_container))
				.setShareToWxFriendClickListener(v->shareToWxFriend(model))
				.setShareToWxTimelineClickListener(v->shareToWxTimeline(model));
	}

	/**
	 * 分享给微信好友
	 *
	 * @param model
	 */
	private void shareToWxFriend(Post model) {
		// For example id 7 gives AppConfig.url + "/posts.html?id=7"; the title is built from the
		// author's name.
		final String url = AppConfig.url + "/posts.html?id=" +
				model.getId().toString();
		final String title = "来自" + model.getAuthor().getName() + "老师的通知";

		// The send runs on its own thread, not on the UI thread.
		new Thread() {
			@Override
			public void run() {
				sender.sendWebPages(false, false,
						url, title, "");
			}
		}.start();
	}

	/**
	 * 分享给微信朋友圈
	 *
	 * @param model
	 */
	private void shareToWxTimeline(Post model) {
		final String url = AppConfig.url + "/posts.html?id=" +
				model.getId().toString();
		final String title = "来自" + model.getAuthor().getName() + "老师的通知";

		new Thread() {
			@Override
			public void run() {
				// The only change from shareToWxFriend is true as the first argument.
				sender.sendWebPages(true, false,
						url, title, "");
			}
		}.start();
	}

	public void refreshPostList() {
		modelLoader.reload();
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * 班级列表监听
	 */
	public class PostClassificationPopWindowListener implements
			PostClassifyPopWindow.Listener {
		@Override
		public void PostClassification(Clazz clazz) {
			// A class id becomes the sort string, e.g. id 42 gives "42", while the title shows the
			// class name.
			sort = clazz.getId() + "";
			switchSort(clazz.getName());
		}

		@Override
		public void AllPostListener() {
			sort = ALLPOST;
			switchSort(ALLPOST);
		}

		@Override
		public void MyPostListener() {
			sort = MYPOST;
			switchSort(MYPOST);
		}
	}

	/**
	 * 消息广播
	 */
	private class RequestsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast recounts requests and updates the badge.
			joinRequest();
		}
	}

}
