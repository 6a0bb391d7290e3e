/*
 * Shows a one-to-one chat with the user passed in the "user" extra, backed by the chat SDK's
 * conversation for that user's username. onCreate stores the activity in a static field, finds the
 * views, then setUpView opens the conversation, binds a MessageAdapter and registers a receiver
 * for new-message broadcasts. Sending appends a text message to the conversation and refreshes the
 * adapter. Incoming messages from the current partner refresh the list, while others raise a brief
 * notification. Scrolling to the top while idle loads older messages from the local store in pages
 * of pagesize, and a background lookup can replace the title when the partner has no name.
 */
package com.dramenia.pigeon.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.NotificationCompat;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EasyUtils;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

public class ChatActivity extends BaseActivity implements OnClickListener {
	/**
	 * Set on creation and cleared in onDestroy; being public and static, code outside this screen
	 * can reach the open chat through it.
	 */
	public static ChatActivity activityInstance = null;

	public static final int CHATTYPE_SINGLE = 1;

	public static final int CHATTYPE_GROUP = 2;

	public static final String COPY_IMAGE = "EASEMOBIMG";

	private ClipboardManager clipboard;

	private User chatWith;

	private ListView listView;

	private String toChatUsername;

	private MessageAdapter adapter;

	private InputMethodManager manager;

	private RelativeLayout edittext_layout;

	private EMConversation conversation;

	private NewMessageBroadcastReceiver receiver;

	private Button buttonSend;

	private LinearLayout mainContainerLinearLayout;

	private EditText mEditTextContent;

	private NotificationManager notificationManager;

	private int chatType;

	/**
	 * Page size for loading history; a page shorter than this also marks the end of history.
	 */
	private final int pagesize = 20;

	// 是否还有更多数据
	private boolean haveMoreData = true;

	private boolean isloading;

	/**
	 * A fixed id, so every notification posted here reuses the same slot.
	 */
	private int notifyId = -10;

	public User getChatWith() {
		return chatWith;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		activityInstance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		receiver = new NewMessageBroadcastReceiver();
		initView();
		LogDog.e("ChatActivity");
		// An IllegalStateException during setup closes the screen instead of crashing;
		// initActionBar still runs afterwards.
		try {
			setUpView();
		} catch (IllegalStateException e) {
			finish();
		}
		initActionBar();
	}

	protected void initActionBar() {
		customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_message);
		buttonSend = (Button) findViewById(R.id.btn_send);
		edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
		edittext_layout.requestFocus();
		edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		buttonSend.setOnClickListener(this);

		// Swaps the input bar background between its active and normal drawables as the text field
		// gains or loses focus.
		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});
	}

	private void setUpView() throws IllegalStateException {
		activityInstance = this;
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 判断单聊还是群聊
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);

		// toChatUsername is assigned only in this single-chat branch, and the conversation,
		// adapter and receiver checks all use it.
		if (chatType == CHATTYPE_SINGLE) { // 单聊
			User user = (User) getIntent().getSerializableExtra("user");
			toChatUsername = user.getUsername();
			String toChatName = user.getName();
			// With no display name the title falls back to the username, and load() triggers
			// loadInBackground to look the user up and retitle the screen.
			if (toChatName == null || toChatName.isEmpty()) {
				toChatName = toChatUsername;
				getServiceWorkerManager().load();
			}
			customizeActionBar().setTitle(toChatName);
		}

		conversation = EMChatManager.getInstance().getConversation(toChatUsername);

		adapter = new MessageAdapter(this, toChatUsername, chatType, this);
		// 显示消息
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new ListScrollListener());
		// Jumps to the newest message, the last row.
		int count = listView.getCount();
		if (count > 0) {
			listView.setSelection(count - 1);
		}
		// Returning false hides the keyboard on touch without consuming the event, so the list
		// still scrolls.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		// register the new message receiver
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		LogDog.i(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 5 lets this receiver run before lower-priority receivers of the ordered
		// broadcast, which onReceive then aborts.
		intentFilter.setPriority(5);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void changeBack(View view) {
		hideKeyboard();
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_send:
			sendText(mEditTextContent.getText().toString());
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result with at least one message refreshes the list and passes
		// RESULT_OK back to the caller.
		if (resultCode == RESULT_OK) {
			if (conversation.getMsgCount() > 0) {
				adapter.refresh();
				setResult(RESULT_OK);
			}
		}
	}

	/**
	 * 发送文本消息
	 * 
	 * @param content
	 */
	private void sendText(String content) {
		// Only empty text is skipped; content is not trimmed, so whitespace alone is sent.
		if (content.length() > 0) {
			User user = (User) getIntent().getSerializableExtra("user");
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(content);
			// Stores the sender's display name, or the username when the name is null, as the
			// "name" attribute that notifyNewMessage reads for its ticker.
			message.setAttribute("name",
				UserService.getInstance().getUser().getName() != null ? UserService.getInstance().getUser()
					.getName() : UserService.getInstance().getUser().getUsername());
			// 设置消息body
			message.addBody(txtBody);
			// 设置接收人
			message.setReceipt(user.getUsername());
			// 把消息加入到此会话对象中
			conversation.addMessage(message);
			// 通知listview刷新
			adapter.refresh();

			mEditTextContent.setText("");

			// Tells the calling screen the conversation changed.
			setResult(RESULT_OK);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 清除未读消息数
		conversation.resetUnreadMsgCount();
	}

	public void toMessageNotifyRefresh() {
		adapter.refresh();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityInstance = null;
		// 注销广播
		try {
			// Any exception from unregistering is ignored; the receiver is cleared only when
			// unregistering succeeds.
			unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
		}
	}

	/**
	 * 消息广播接收者
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops lower-priority receivers from handling the same message while this screen is
			// registered.
			abortBroadcast();
			String username = intent.getStringExtra("from");
			// 消息id
			String msgid = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);
			// The sender comes from the "from" extra; another sender's message triggers a
			// notification, while the partner's message refreshes the list and scrolls to the
			// bottom.
			if (!username.equals(toChatUsername)) { // 不是当前聊天对象的消息，发出通知
				notifyNewMessage(message);
			} else {
				adapter.refresh();
				listView.setSelection(listView.getCount() - 1);

			}

		}
	}

	private void hideKeyboard() {
		// Hides the keyboard only when the window's soft input mode is not STATE_HIDDEN and some
		// view holds focus, since the window token comes from that view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void notifyNewMessage(EMMessage message) {
		// 判断app是否在前台
		if (EasyUtils.isAppRunningForeground(this)) {

			// The notification is built only while the app runs in the foreground.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(this.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

			String ticker = CommonUtils.getMessageDigest(message, this);
			if (message.getType() == EMMessage.Type.TXT)
				ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");

			// The ticker is prefixed with the sender's "name" attribute, or the sender id when
			// that attribute is absent.
			mBuilder.setTicker(
				(message.getStringAttribute("name", null) == null ? message.getFrom() : message.getStringAttribute(
					"name", null)) + ": " + ticker);

			Notification notification = mBuilder.getNotification();

			// The notification is posted and then cancelled under the same id at once, so no entry
			// stays in the notification list.
			notificationManager.notify(notifyId, notification);
			notificationManager.cancel(notifyId);
		}
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	@Override
	public void onLoading() {
	}

	/**
	 * 滑动加载监听
	 * 
	 */
	private class ListScrollListener implements OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// Loads history only when the first row is visible, no load is running and earlier
				// pages still exist.
				if (view.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
					List<EMMessage> messages;
					try {
						// Asks for up to pagesize messages older than the first one in the
						// adapter; any exception abandons this attempt without changing the flags.
						messages = conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), pagesize);
					} catch (Exception e1) {
						return;
					}
					try {
						// Pauses the calling thread for 300 ms before the list is updated.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					if (messages.size() != 0) {
						adapter.notifyDataSetChanged();
						// Selects the last loaded message, so with 20 loaded the list lands on
						// position 19, just above the previous top.
						listView.setSelection(messages.size() - 1);
						// A short page, e.g. 12 of 20, means the oldest message has been reached.
						if (messages.size() != pagesize) {
							haveMoreData = false;
						}
					} else {
						haveMoreData = false;
					}
					isloading = false;

				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	public void finishIfNotChattingWith(User user) {
		// TextUtils.equals also treats two null usernames as equal.
		if (!TextUtils.equals(user.getUsername(), toChatUsername)) {
			finish();
		}
	}

	@Override
	public void loadInBackground() throws Exception {
		super.loadInBackground();
		// Looks the partner up by mobile using the username, then posts the title update to the UI
		// thread.
		User with = UserService.getInstance().findUserByMobile(toChatUsername);
		mHandler.post(() -> refreshView(with));
	}

	private void refreshView(User with) {
		// A failed lookup (null) keeps the username as the title.
		customizeActionBar().setTitle(with == null ? toChatUsername : with.getName());
	}
}
