// Stand-in for the Easemob chat SDK's com.easemob.chat.EMMessage, replacing the SDK that no registry serves.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A chat message: sender, receiver, String attributes and a body. */
public class EMMessage {
	public enum Type {
		TXT
	}

	/** CREATE until EMChatManager.sendMessage hands it to the server. */
	public enum Status {
		CREATE, SUCCESS, FAIL
	}

	public Status status = Status.CREATE;
	private final Type type;
	private String msgId = UUID.randomUUID().toString();
	private long msgTime = System.currentTimeMillis();
	private String from;
	private String to;
	private Map<String, String> attributes = new HashMap<String, String>();
	private MessageBody body;

	private EMMessage(Type type) {
		this.type = type;
	}

	/** A new outgoing message from the logged-in user. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	/** The receiver's copy: same id, time, sender, attributes and body. */
	EMMessage copy() {
		EMMessage copy = new EMMessage(type);
		copy.msgId = msgId;
		copy.msgTime = msgTime;
		copy.from = from;
		copy.to = to;
		copy.attributes = new HashMap<String, String>(attributes);
		copy.body = body;
		copy.status = status;
		return copy;
	}

	public Type getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	/** Sender other than the logged-in user (how a test sends as another user). */
	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getStringAttribute(String key, String defaultValue) {
		String value = attributes.get(key);
		return value == null ? defaultValue : value;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
