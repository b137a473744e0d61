package com.yb.loc.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;
import com.yb.loc.R;
import com.yb.loc.ui.LocRedActivity;
import com.yb.loc.ui.MainActivity;
import com.yb.loc.util.DialogUtils;

import java.util.Map;

/**
 * Runs an Alipay payment off the main thread and reports it like WXPayEntryActivity does for
 * WeChat: a paid order opens LocRedActivity when tag is "10000" (the wallet recharge) and
 * MainActivity otherwise, closing the paying screen.
 */
public class AlipayTask extends AsyncTask<Void, Void, Map<String, String>> {
	private static final String STATUS_PAID = "9000";
	private static final String STATUS_CANCELLED = "6001";
	private static final String TAG_RECHARGE = "10000";

	private final Activity activity;
	private final String orderInfo;
	private final String tag;

	public AlipayTask(Activity activity, String orderInfo, String tag) {
		this.activity = activity;
		this.orderInfo = orderInfo;
		this.tag = tag;
	}

	@Override
	protected Map<String, String> doInBackground(Void... voids) {
		try {
			return new PayTask(activity).payV2(orderInfo, true);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		String status = null == result ? null : result.get("resultStatus");
		if (STATUS_PAID.equals(status)) {
			DialogUtils.showShortToast(activity, activity.getString(R.string.pay_success));
			Class<?> next = TAG_RECHARGE.equals(tag) ? LocRedActivity.class : MainActivity.class;
			activity.startActivity(new Intent(activity, next));
			activity.finish();
		} else if (STATUS_CANCELLED.equals(status)) {
			DialogUtils.showShortToast(activity, activity.getString(R.string.pay_cancel));
		} else {
			DialogUtils.showShortToast(activity, activity.getString(R.string.pay_fail));
		}
	}
}
