/*
 * Handles WeChat payment results delivered to this activity. Each intent goes to the SDK, which
 * calls onResp; only pay responses are acted on. A successful payment shows a countdown dialog,
 * and when it finishes or times out the app toasts success, opens LocRedActivity if extData is
 * "10000" or MainActivity otherwise, and closes; a cancelled or failed payment toasts and closes
 * at once.
 */
package com.yb.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yb.loc.R;
import com.yb.loc.ui.LocRedActivity;
import com.yb.loc.ui.MainActivity;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.CountDownDialogHelper;
import com.yb.loc.view.CountDownProgress;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, WxConfig.getInstance().getAppId());
		try {
			wxApi.handleIntent(getIntent(), this);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of any other type do nothing here and leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK :
					// Declared final so both countdown callbacks can read its extData.
					final PayResp payResp = (PayResp)resp;
					// onFinished and onTimeout run the same steps, so success is reported
					// whichever way the countdown ends.
					CountDownDialogHelper.show(this, getResources().getString(R.string.pay_tip_not_close), new CountDownProgress.CountDownListener() {
						@Override
						public void onFinished() {
							CountDownDialogHelper.dismiss();
							DialogUtils.showShortToast(WXPayEntryActivity.this, getString(R.string.pay_success));
							if ("10000".equals(payResp.extData)) {
								Intent intent = new Intent(WXPayEntryActivity.this, LocRedActivity.class);
								WXPayEntryActivity.this.startActivity(intent);
							} else {
								Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
								WXPayEntryActivity.this.startActivity(intent);
							}
							WXPayEntryActivity.this.finish();
						}

						@Override
						public void onTimeout() {
							CountDownDialogHelper.dismiss();
							DialogUtils.showShortToast(WXPayEntryActivity.this, getString(R.string.pay_success));
							if ("10000".equals(payResp.extData)) {
								Intent intent = new Intent(WXPayEntryActivity.this, LocRedActivity.class);
								WXPayEntryActivity.this.startActivity(intent);
							} else {
								Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
								WXPayEntryActivity.this.startActivity(intent);
							}
							WXPayEntryActivity.this.finish();
						}
					});
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL :
					DialogUtils.showShortToast(WXPayEntryActivity.this, getString(R.string.pay_cancel));

					this.finish();
					break;
				// Any error code other than OK and user cancel counts as a failed payment.
				default :
					DialogUtils.showShortToast(WXPayEntryActivity.this, getString(R.string.pay_fail));
					this.finish();
					break;
			}
		}
	}
}
