// Stand-in for the Easemob chat SDK's com.easemob.chat.EMConversation, replacing the SDK that no registry serves.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's chat history with another user. It holds the whole history (the SDK's local DB) and a
 * loaded window at its end: the newest messages at login, grown by new messages and by
 * loadMoreMsgFromDB. getMsgCount/getMessage(int) see the window.
 */
public class EMConversation {
	private final String username;
	private final List<EMMessage> all = new ArrayList<EMMessage>();
	private int first;
	private int unread;

	EMConversation(String username) {
		this.username = username;
	}

	public String getUserName() {
		return username;
	}

	public synchronized int getMsgCount() {
		return all.size() - first;
	}

	public synchronized EMMessage getMessage(int position) {
		return all.get(first + position);
	}

	public synchronized EMMessage getLastMessage() {
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unread;
	}

	public synchronized void resetUnreadMsgCount() {
		unread = 0;
	}

	public synchronized void addMessage(EMMessage message) {
		if (indexOf(message.getMsgId()) < 0) {
			all.add(message);
		}
	}

	/** Up to pageSize messages just before startMsgId, oldest first; they join the loaded window. */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = indexOf(startMsgId);
		if (end < 0) {
			return new ArrayList<EMMessage>();
		}
		int start = Math.max(0, end - pageSize);
		first = Math.min(first, start);
		return new ArrayList<EMMessage>(all.subList(start, end));
	}

	/** An incoming message: stored and counted as unread. Returns false when already held. */
	synchronized boolean receive(EMMessage message) {
		if (indexOf(message.getMsgId()) >= 0) {
			return false;
		}
		all.add(message);
		unread++;
		return true;
	}

	/** At login only the newest pageSize messages are loaded. */
	synchronized void loadLatest(int pageSize) {
		first = Math.max(0, all.size() - pageSize);
	}

	synchronized EMMessage find(String msgId) {
		int i = indexOf(msgId);
		return i < 0 ? null : all.get(i);
	}

	private int indexOf(String msgId) {
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).getMsgId().equals(msgId)) {
				return i;
			}
		}
		return -1;
	}
}
