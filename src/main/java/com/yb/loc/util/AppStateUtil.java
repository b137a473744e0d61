package com.yb.loc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.view.LoadingDialogHelper;

import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.HashMap;
import java.util.Map;

public class AppStateUtil {
	/** Set once the main screen is built. Nothing reads it yet. */
	private static boolean foreground;

	/**
	 * The versionName of this package, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return null == name ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static void setForeground(Context context, boolean isForeground) {
		foreground = isForeground;
	}

	/**
	 * Asks the backend for the latest version. A newer one is offered in an alert whose confirm
	 * button opens its download url; otherwise the user is told the app is up to date, unless
	 * silent. A failed request or an r other than 0 says nothing beyond the server's errmsg.
	 */
	public static void checkUpdate(final Activity activity, final boolean silent) {
		final String current = getVersionName(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", current);
		if (!silent) {
			LoadingDialogHelper.show(activity);
		}
		ApiClient.getInstance(activity).checkUpdate(params, new RequestCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (0 != json.optInt("r", -1)) {
						String errmsg = json.optString("errmsg");
						if (!silent && !TextUtils.isEmpty(errmsg)) {
							DialogUtils.showShortToast(activity, errmsg);
						}
						return;
					}
					String latest = json.optString("version");
					final String url = json.optString("url");
					if (isNewer(latest, current) && !TextUtils.isEmpty(url)) {
						String msg = activity.getString(R.string.text_update_new, latest);
						String desc = json.optString("desc");
						if (!TextUtils.isEmpty(desc)) {
							msg = msg + "\n" + desc;
						}
						DialogUtils.showAlertDialogWithClick(activity, msg, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								} catch (Exception e) {
								}
							}
						});
					} else if (!silent) {
						DialogUtils.showShortToast(activity, activity.getString(R.string.text_update_latest));
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
				if (!silent) {
					LoadingDialogHelper.dismiss();
				}
			}
		});
	}

	/**
	 * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). A missing
	 * part counts as 0, and any non-digit in a part is ignored.
	 */
	static boolean isNewer(String latest, String current) {
		if (TextUtils.isEmpty(latest)) {
			return false;
		}
		String[] a = latest.split("\\.");
		String[] b = (null == current ? "" : current).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? versionPart(a[i]) : 0;
			long y = i < b.length ? versionPart(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static long versionPart(String part) {
		String digits = part.replaceAll("\\D", "");
		if (digits.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
