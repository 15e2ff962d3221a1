/*
 * Holds one shared WeChat SDK handle. register creates it, handleIntent routes incoming WeChat
 * intents to a handler, and the send methods build emoji or image messages with a 150x150
 * thumbnail. Outgoing shares get a fresh transaction, while replies reuse the one read from
 * WeChat's request bundle.
 */
package com.norlanix.manping.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.Util;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class WxApiHelper {
	private static WxApiHelper mInstance = null;
	private IWXAPI mWxApi = null;
	/**
	 * Set only when registerApp succeeds and never cleared, so a later failed register call leaves
	 * it true.
	 */
	private boolean mRegisted = false;
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	public static final String FROM = "weixin";
	/**
	 * Thumbnails are scaled to 150 by 150 without keeping aspect ratio; a 400x200 image becomes
	 * 150x150.
	 */
	private static final int THUMB_SIZE = 150;

	private WxApiHelper() {
		mRegisted = false;
	}

	public static WxApiHelper getInstance() {
		if (mInstance == null) {
			mInstance = new WxApiHelper();
		}
		return mInstance;
	}

	public void register(Context context) {
		register(context, false);
	}

	/**
	 * Each call replaces mWxApi. With registed true the handle is created with a null app id, but
	 * registerApp still receives WX_APP_ID either way.
	 */
	public void register(Context context, boolean registed) {
		mWxApi = WXAPIFactory.createWXAPI(context, (registed ? null : WX_APP_ID), true);
		if (mWxApi.registerApp(WX_APP_ID)) {
			mRegisted = true;
		}
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		// Before any register call this does nothing, so no handler callback fires.
		if (mWxApi != null) {
			mWxApi.handleIntent(intent, handler);
		}
	}

	/**
	 * Sends the whole file as emoji bytes to a chat session under a fresh transaction; any
	 * failure, such as an unreadable file, is only printed, so callers get no signal.
	 */
	public void sendEmojiReq(String filePath) {
		try {
			WXEmojiObject object = new WXEmojiObject();
			object.emojiData = Util.readFromFile(filePath);

			WXMediaMessage msg = new WXMediaMessage(object);
			msg.title = "Emoji Title";
			msg.description = "Emoji Description";
			msg.thumbData = loadThumbData(filePath);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("emoji");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			mWxApi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies to a WeChat get-message request with the emoticon, reusing the request's transaction
	 * (read from the bundle WeChat started the picker with) so WeChat can match the reply.
	 */
	public void sendEmojiResp(Bundle bundle, String path) {
		CommonUtils.LOGW("sendEmojiResp file " + path);
		Bitmap bmp = null;
		Bitmap thumbBmp = null;
		try {
			WXEmojiObject emojiObject = new WXEmojiObject();
			emojiObject.emojiData = Util.readFromFile(path);

			WXMediaMessage msg = new WXMediaMessage(emojiObject);
			msg.thumbData = loadThumbData(path);

			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = getTransaction(bundle);
			resp.message = msg;

			mWxApi.sendResp(resp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bmp != null)
				bmp.recycle();
			if (thumbBmp != null)
				thumbBmp.recycle();
		}
	}

	/**
	 * Returns a compressed 150x150 copy of the image, or null when decoding or scaling throws;
	 * callers then send the message with no thumbnail.
	 */
	private byte[] loadThumbData(String path) {
		byte[] data = null;
		Bitmap bmp = null;
		Bitmap thumbBmp = null;
		try {
			bmp = BitmapFactory.decodeFile(path);
			thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

			if (thumbBmp != null && !thumbBmp.isRecycled()) {
				data = Util.bmpToByteArray(thumbBmp, true);
				CommonUtils.LOGD("create thumb data size " + data.length);
			}
		} catch (Exception e) {
			// thumbnail is optional; fall through with whatever was built
		} finally {
			if (bmp != null)
				bmp.recycle();
			if (thumbBmp != null)
				thumbBmp.recycle();
		}
		return data;
	}

	/**
	 * Replies with the decoded image and a thumbnail from the same bitmap; the finally block
	 * recycles both only after sendResp has returned, on success or failure.
	 */
	public void sendImageResp(Bundle bundle, String path) {
		CommonUtils.LOGD("response file " + path);
		Bitmap bmp = null;
		Bitmap thumbBmp = null;
		try {
			bmp = BitmapFactory.decodeFile(path);
			WXImageObject imgObj = new WXImageObject(bmp);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			if (thumbBmp != null && !thumbBmp.isRecycled()) {
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			}

			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = getTransaction(bundle);
			resp.message = msg;
			mWxApi.sendResp(resp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
			if (thumbBmp != null) {
				thumbBmp.recycle();
			}
		}
	}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, so at time 1234 "emoji" gives
		// emoji1234 and null gives just 1234.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private String getTransaction(Bundle bundle) {
		// Rebuilds WeChat's request from the bundle only to read its transaction.
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}
}
