package com.yb.loc.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.yb.loc.service.MiniService;

public class AppUtils {
	private static final String TAG = "AppUtils";

	/**
	 * Sends a web page message (url, title, desc) to WeChat. Only platform "weixin" is known;
	 * others are ignored. flag "true" shares to moments, anything else to a chat. sign, the
	 * server's key of the shared item, becomes the message's transaction. picUrl, when set, is
	 * fetched off the main thread for the thumbnail; a failed fetch sends without one.
	 */
	public static void share(Activity activity, final String url, final String title, final String desc, final String picUrl, String platform, String flag, String sign) {
		if (!"weixin".equals(platform)) {
			Log.w(TAG, "unknown share platform " + platform);
			return;
		}
		final Context context = activity.getApplicationContext();
		final int scene = "true".equals(flag) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		final String transaction = "webpage" + (TextUtils.isEmpty(sign) ? String.valueOf(System.currentTimeMillis()) : sign);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = TextUtils.isEmpty(picUrl) ? null : WeChatShare.loadBitmap(picUrl);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						WXWebpageObject page = new WXWebpageObject();
						page.webpageUrl = url;
						WXMediaMessage msg = new WXMediaMessage(page);
						msg.title = title;
						msg.description = desc;
						if (null != thumb) {
							msg.thumbData = WeChatShare.thumbData(thumb);
						}
						WeChatShare.sendToWeChat(context, transaction, msg, scene);
					}
				});
			}
		}, TAG).start();
	}

	public static void copyToClipboard(Context context, String text, String toastMsg) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (null != cm) {
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
			if (!TextUtils.isEmpty(toastMsg)) {
				DialogUtils.showShortToast(context, toastMsg);
			}
		}
	}

	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Opens the system page of this app's notification settings (the app details page before
	 * Android 8).
	 */
	public static void openNotificationSettings(Context context) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "no notification settings page", e);
		}
	}

	/**
	 * Called once the main screen's first location request has answered: from then on
	 * MiniService keeps the position up to date in the background.
	 */
	public static void markLocationReady(Context context) {
		try {
			context.startService(new Intent(context, MiniService.class));
		} catch (Exception e) {
			// Background start limits (Android 8+) refuse it when the app is not in front.
			Log.w(TAG, "MiniService not started", e);
		}
	}
}
