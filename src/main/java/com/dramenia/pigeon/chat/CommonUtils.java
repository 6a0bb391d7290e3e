package com.dramenia.pigeon.chat;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class CommonUtils {

	/**
	 * The text shown for a message in tickers and lists: a text message's text.
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		// Every message must have a text body; any other body type throws ClassCastException here.
		return ((TextMessageBody) message.getBody()).getMessage();
	}
}
