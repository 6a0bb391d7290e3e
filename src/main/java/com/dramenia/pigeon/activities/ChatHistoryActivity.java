/*
 * Builds the conversation list from the chat SDK's conversations, keeping only those with
 * messages, sorted by the time of their last message. refresh rebuilds the shared conversations
 * list and then notifies the adapter; it runs on every resume and on each new-message broadcast,
 * whose receiver lives from onCreate to onDestroy. A row click builds a User from the
 * conversation's username and, when known, the other user's name, and opens the chat screen with
 * it. Subclasses fill initActionBar and may use the contact and drawer helpers.
 */
package com.dramenia.pigeon.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.chat.CommonUtils;
import com.dramenia.pigeon.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话列表: the logged-in user's conversations, newest first; a row opens the chat with that user.
 * Subclasses set the action bar and the empty view.
 */
public class ChatHistoryActivity extends BaseActivity {

	protected ListView listView;

	/**
	 * Read by both the adapter and the click listener, so a list position is always an index here;
	 * refresh clears and refills this same instance rather than replacing it.
	 */
	private List<EMConversation> conversations = new ArrayList<EMConversation>();

	private BaseAdapter adapter;

	private NewMessageBroadcastReceiver newMessageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_history);
		listView = (ListView) findViewById(R.id.lv_chat_history);
		adapter = new ConversationAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name may be null when the last message was sent by this user; the User then
				// carries only the username.
				EMConversation conversation = conversations.get(position);
				User user = new User();
				user.setUsername(conversation.getUserName());
				user.setName(getNameOf(conversation));
				startChatActivity(user);
			}
		});
		initActionBar();
		// Registered after the adapter is set, so a broadcast arriving early finds the adapter
		// ready for refresh.
		initReceiver();
	}

	protected void initActionBar() {
	}

	/**
	 * Reloads the list when a new message arrives.
	 */
	protected void initReceiver() {
		newMessageReceiver = new NewMessageBroadcastReceiver();
		registerReceiver(newMessageReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds on every resume, so changes not announced by the new-message broadcast still
		// show.
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A subclass may override initReceiver without registering; unregistering a receiver that
		// was never registered would throw IllegalArgumentException.
		if (newMessageReceiver != null) {
			unregisterReceiver(newMessageReceiver);
		}
	}

	private void refresh() {
		List<Pair<Long, EMConversation>> list = new ArrayList<Pair<Long, EMConversation>>();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			// Skipping empty conversations also guarantees that getLastMessage, used here, by
			// getNameOf and by the adapter, has a message to return.
			if (conversation.getMsgCount() > 0) {
				// The last-message time is read once and paired with its conversation, so sorting
				// does not ask the SDK again for each comparison.
				list.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
			}
		}
		sortConversationByLastChatTime(list);
		conversations.clear();
		for (Pair<Long, EMConversation> pair : list) {
			conversations.add(pair.second);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 按最后聊天时间倒序排列
	 */
	protected void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(Pair<Long, EMConversation> con1, Pair<Long, EMConversation> con2) {
				// Comparing the second to the first gives descending order: times 100, 300, 200
				// sort as 300, 200, 100.
				return con2.first.compareTo(con1.first);
			}
		});
	}

	/**
	 * The other user's name from the "name" attribute of the last message when it came from them.
	 */
	private String getNameOf(EMConversation conversation) {
		EMMessage last = conversation.getLastMessage();
		// Example: in the conversation with "bob", a last message from "bob" whose "name"
		// attribute is "Bob" gives "Bob"; a last message sent by this user gives null, and the row
		// falls back to "bob".
		return conversation.getUserName().equals(last.getFrom()) ? last.getStringAttribute("name", null) : null;
	}

	protected void startContactsParentActivity() {
		startActivity(new Intent(this, ParentContactActivity.class));
	}

	protected void startContactsTeacherActivity() {
		startActivity(new Intent(this, TeacherContactsActivity.class));
	}

	protected void openOrCloseLeft() {
		// Works only while this screen is a tab hosted by MainTabActivity; the cast of getParent()
		// fails otherwise.
		DrawerLayout leftDrawer = ((MainTabActivity) getParent()).mDrawerLayout;
		RelativeLayout leftRelative = (RelativeLayout) ((MainTabActivity) getParent()).mDrawerLayout
				.findViewById(R.id.left_drawer);
		// Toggles: an open drawer is closed, a closed one is opened.
		if (leftDrawer.isDrawerOpen(Gravity.LEFT)) {
			leftDrawer.closeDrawer(leftRelative);
		} else {
			leftDrawer.openDrawer(leftRelative);
		}
	}

	public void startChatActivity(User user) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * Registered with registerReceiver and no handler, so onReceive and thus refresh run on the
	 * main thread.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	}

	private class ConversationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public EMConversation getItem(int position) {
			return conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as is; only its two texts are rewritten below.
				convertView = LayoutInflater.from(ChatHistoryActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			EMConversation conversation = getItem(position);
			// Null means no known name, so text1 shows the username instead.
			String name = getNameOf(conversation);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(name == null ? conversation.getUserName() : name);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(
					CommonUtils.getMessageDigest(conversation.getLastMessage(), ChatHistoryActivity.this));
			return convertView;
		}
	}
}
