/*
 * Lists the parent's teachers and lets each one be phoned, or opened in chat when the number
 * belongs to a registered user. loadInBackground fetches the teachers off the UI thread and posts
 * refreshView, which binds the rows through an anonymous ModelAdapter. Binding a row starts an
 * asynchronous user lookup for any number not yet cached, and the result goes into the shared
 * users map. The row icons and both chat entry points read that map. A load failure shows an error
 * fragment, and reloading removes the fragment and loads again.
 */
package com.dramenia.pigeon.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.CallbackHandler;
import com.dramenia.pigeon.utils.ConnectManager;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherContactsActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, NetworkErrorFragment.NetworkErrorListener {
	private ModelLoader<List<Teacher>, String> modelLoader;
	private ListView listView;

	//联系人对应的派信用户信息
	Map<String, User> users = Collections.synchronizedMap(new HashMap<>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_contacts);

		initViews();
		initListeners();
		initLoader();
		initActionBar();
	}

	protected void initActionBar() {
		customizeActionBar()
				.setRightButtonVisibility(View.INVISIBLE)
				.show();
	}

	protected void initViews() {
		listView = (ListView) findViewById(R.id.lv_contacts);
	}

	protected void initListeners() {
		listView.setOnItemClickListener(this);
	}

	private void initLoader() {
		getServiceWorkerManager().load();
	}

	@Override
	public void loadInBackground() throws Exception {
		ContactService contactService = new ContactService();
		List<Teacher> teacherList = contactService.findTeacherByParent();
		// The list is built on the worker thread, but views may only be touched on the UI thread,
		// so the refresh is posted to the handler.
		mHandler.post(() -> refreshView(teacherList));
	}

	private void refreshView(List<Teacher> teacherList) {
		if (teacherList.size() == 0) {
			findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_empty).setVisibility(View.GONE);
		}

		ListAdapter adapter = new ModelAdapter<Teacher>(this, R.layout.activity_teacher_contacts_item, teacherList) {
			@Override
			protected void bindModelToView(final Teacher model, View view) {
				// The number is stored as the row's tag so that a late lookup result can check the
				// row still shows the same teacher.
				view.setTag(model.getMobile());
				// Falls back to the mobile number when the teacher has no name.
				$(view).textView(R.id.tv_name).setText(model.getName() != null ? model.getName() : model.getMobile());
				$(view).imageView(R.id.iv_phone).setOnClickListener(v -> startCallMobileActivity(model.getMobile()));
				$(view).imageView(R.id.iv_chat).setOnClickListener(v -> checkContactAndStartChatActivity(model.getMobile()));
				if (model.getAvatar() == null || model.getAvatar().isEmpty()) {
					$(view).roundedImageView(R.id.iv_avatar, null, getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
				} else {
					$(view).roundedImageView(R.id.iv_avatar, model.getAvatar(), getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
				}
				// Only numbers missing from the cache trigger a lookup. Cached numbers, including
				// cached nulls, just update the icons.
				if (!users.containsKey(model.getMobile())) {
					findUserByMobileAndRefreshChatImageView(model.getMobile(), view);
				} else {
					refreshChatImageView(model.getMobile(), view);
				}
			}
		};

		listView.setAdapter(adapter);

	}

	//查询图标
	protected void findUserByMobileAndRefreshChatImageView(final String mobile, final View view) {
		findUserByMobile(mobile, (e, user) -> refreshChatImageView(mobile, view));
	}

	//刷新聊天图标
	final void refreshChatImageView(final String mobile, View view) {
		// A lookup may finish after this view has been bound to another teacher. Comparing the tag
		// with the number keeps the result from being applied to the wrong row.
		if (view.getTag().equals(mobile)) {
			User user = users.get(mobile);
			// The signed-in user's own entry shows neither the call icon nor the chat icon. A
			// number with no user keeps only the call icon.
			if (UserService.getInstance().getUser().getUsername().equals(mobile) || "".equals(mobile)) {
				view.findViewById(R.id.iv_phone).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
			} else if (user == null) {
				view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
			} else {
				view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_chat).setVisibility(View.VISIBLE);
			}
		}
	}

	protected void checkContactAndStartChatActivity(final String mobile) {
		String username = UserService.getInstance().getUser().getUsername();
		// Nothing happens for a blank number, the user's own number, or a number already known to
		// have no user.
		if ("".equals(mobile) || username.equals(mobile) || (users.containsKey(mobile) && users.get(mobile) == null)) {
			return;
		}
		if (!users.containsKey(mobile)) {
			findUserByMobileAndStartChatActivity(mobile);
		} else {
			startChatActivity(users.get(mobile));
		}
	}

	protected void findUserByMobileAndStartChatActivity(final String mobile) {
		findUserByMobile(mobile, (e, user) -> {
			// A null user means there is no account or the lookup failed, so no chat is opened.
			if (user != null) {
				startChatActivity(user);
			}
		});
	}

	protected void findUserByMobile(final String mobile, final CallbackHandler<User> callback) {
		new AsyncTask<Void, Void, User>() {
			@Override
			protected User doInBackground(Void... params) {
				User user;
				try {
					user = UserService.getInstance().findUserByMobile(mobile);
					// The result is stored even when it is null, so a negative answer is
					// remembered and not looked up again.
					users.put(mobile, user);
				} catch (Exception e) {
					runOnUiThread(() -> catchException(e));
					// On failure the result is not cached, so this mobile is looked up again on the
					// next bind.
					user = null;
				}
				return user;
			}

			@Override
			protected void onPostExecute(User user) {
				super.onPostExecute(user);
				mHandler.post(() -> callback.callback(null, user));
			}
		}.execute();
	}

	final void startCallMobileActivity(String mobile) {
		Uri uri = Uri.parse("tel:" + mobile);
		// ACTION_CALL places the call straight away instead of opening the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void startChatActivity(User user) {
		// Connectivity is checked here, just before chat opens, not before the user lookups.
		if (!checkNetConnect()) {
			showNetworkErrorDialog();
		} else {
			Intent intent = new Intent(TeacherContactsActivity.this, ChatActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping anywhere on a row behaves the same as tapping its chat icon.
		Teacher teacher = (Teacher) parent.getAdapter().getItem(position);
		checkContactAndStartChatActivity(teacher.getMobile());
	}

	@Override
	public void onError(Exception e) {
		super.onError(e);
		showNetworkErrorFragment(e, R.id.rl_network_error_container);
	}

	@Override
	public void reloadListener() {
		removeNetworkErrorFragment(R.id.rl_network_error_container);
		getServiceWorkerManager().load();
	}

	@Override
	public void onLoading() {
		showLoadingView();
	}

	@Override
	public void onLoaded() {
		hideLoadingView();
	}

	private boolean checkNetConnect() {
		return ConnectManager.isNetworkOnline(this);
	}
}
