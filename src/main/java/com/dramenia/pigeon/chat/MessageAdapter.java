/*
 * Shows the messages of one chat user's SDK conversation, reading count and rows straight from
 * that conversation each time, so the list reflects whatever the SDK holds when it draws. refresh
 * is where sending happens: it walks every message, sends each one still in CREATE status, and
 * then redraws.
 */
package com.dramenia.pigeon.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

/**
 * Rows of the loaded messages of the conversation with toChatUsername: sender name and text.
 */
public class MessageAdapter extends BaseAdapter {

	private Context context;

	private EMConversation conversation;

	public MessageAdapter(Context context, String toChatUsername, int chatType, ChatActivity activity) {
		this.context = context;
		// Fetched once, so this adapter stays tied to the one username given here.
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
	}

	/**
	 * Sends the messages added to the conversation but not yet sent, then redraws.
	 */
	public void refresh() {
		for (int i = 0; i < conversation.getMsgCount(); i++) {
			EMMessage message = conversation.getMessage(i);
			// Only messages still in CREATE status are sent; messages in any other status are left
			// alone.
			if (message.status == EMMessage.Status.CREATE) {
				// No callback is passed, so success or failure of the send is not reported here.
				EMChatManager.getInstance().sendMessage(message, null);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversation.getMsgCount();
	}

	@Override
	public EMMessage getItem(int position) {
		return conversation.getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The row title is the message's "name" attribute, or the sender's username when that
		// attribute is missing.
		EMMessage message = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(message.getStringAttribute("name", message.getFrom()));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(CommonUtils.getMessageDigest(message, context));
		return convertView;
	}
}
