package com.dramenia.pigeon.utils;

import android.content.Context;

import com.dramenia.pigeon.config.AppConfig;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page link to WeChat through the WeChat SDK.
 */
public class SendToWeChat {

	private IWXAPI api;

	public SendToWeChat(Context context) {
		api = WXAPIFactory.createWXAPI(context, AppConfig.WX_APP_ID);
		// The app id is registered once, before any request is sent.
		api.registerApp(AppConfig.WX_APP_ID);
	}

	/**
	 * @param toTimeline true shares to the timeline, false to a chat
	 * @param invitation true for the class invitation link (callers pass it; the message is the same)
	 */
	public void sendWebPages(boolean toTimeline, boolean invitation, String url, String title, String description) {
		WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
		message.title = title;
		message.description = description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time-based id tells responses apart; two shares in the same millisecond get the same
		// id.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// sendReq's result is only logged; the caller is not told when WeChat refuses.
		LogDog.i("WeChat share " + (api.sendReq(req) ? "sent: " : "refused: ") + url);
	}
}
