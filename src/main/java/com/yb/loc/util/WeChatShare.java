package com.yb.loc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yb.loc.wxapi.WxConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares a picture to WeChat. The picture is fetched off the main thread; the message is sent
 * back on the main thread.
 */
public class WeChatShare {
	private static final String TAG = "WeChatShare";
	/** Longest side of the thumbnail, in pixels. WeChat refuses thumbnails over 64 KB. */
	private static final int THUMB_SIZE = 150;

	private final Context context;

	public WeChatShare(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @param scene SendMessageToWX.Req scene: 0 = chat (session), 1 = moments (timeline)
	 */
	public void shareImage(final int scene, final String imageUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(imageUrl);
				if (null == bitmap) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
						msg.thumbData = thumbData(bitmap);
						sendToWeChat(context, "img" + System.currentTimeMillis(), msg, scene);
					}
				});
			}
		}, TAG).start();
	}

	static void sendToWeChat(Context context, String transaction, WXMediaMessage msg, int scene) {
		String appId = WxConfig.getInstance().getAppId();
		IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
		api.registerApp(appId);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		req.scene = scene;
		if (!api.sendReq(req)) {
			Log.w(TAG, "WeChat did not take the message " + transaction);
		}
	}

	/**
	 * Fetches and decodes the picture at url. Must not run on the main thread. Returns null on any
	 * failure.
	 */
	static Bitmap loadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "image not loaded: " + url, e);
			return null;
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A JPEG thumbnail of bitmap, at most THUMB_SIZE pixels on its longest side.
	 */
	static byte[] thumbData(Bitmap bitmap) {
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
