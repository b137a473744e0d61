/*
 * Receives results that the WeChat SDK delivers to this activity and routes the app from them.
 * Each incoming intent goes to the SDK, which calls back onReq or onResp; requests are ignored. A
 * mini-program return shows a toast and opens LocRedActivity, while a successful login sends the
 * auth code, state and session data to the server through ApiClient, whose reply decides whether
 * MainActivity opens and the user id is stored. Each branch of onResp finishes the activity, the
 * server call doing so from its error, cancel or success callback.
 */
package com.yb.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.ui.LocRedActivity;
import com.yb.loc.ui.MainActivity;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, WxConfig.getInstance().getAppId(), false);
		try {
			// Any exception from the SDK here is swallowed.
			wxApi.handleIntent(getIntent(), this);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the newest one from the SDK.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// No request type is handled; every request is ignored.
		switch (req.getType()) {
			default :
				// do nothing
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK gives true; user cancel, auth denied, unsupported and any other code all
		// give false.
		boolean result = false;
		int currentErrorCode = resp.errCode;
		switch (currentErrorCode) {
			case BaseResp.ErrCode.ERR_OK :
				result = true;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL :
				result = false;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED :
				result = false;
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT :
				result = false;
				break;
			default :
				result = false;
				break;
		}
		// This branch runs whatever the error code, so a failed launch also opens LocRedActivity.
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {// 微信回调
			DialogUtils.showShortToast(WXEntryActivity.this, getString(R.string.text_return_from_xcx));
			final String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
			if (DateUtils.isNotEmpty(extMsg)) {
			}
			Intent intent = new Intent(WXEntryActivity.this, LocRedActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			// The response type is compared with the local constant 1; a failed result or any
			// other type just finishes.
			if ((resp.getType() == RETURN_MSG_TYPE_LOGIN)) {
				if (result) {
					// The cast relies on a type-1 response being a SendAuth.Resp.
					String code = ((SendAuth.Resp) resp).code;
					String state = ((SendAuth.Resp) resp).state;
					
					Map<String, String> params = new HashMap<>();
					// A logged-in session sends its uid; otherwise a non-empty promo code goes as
					// t_code, and with neither only the entries below are sent.
					if (UserSession.getInstance().isLoggedIn()) {
						// already logged in
						params.put("uid", UserSession.getInstance().getUserId());
					} else {
						// not login in yet.
						final String promoCode = UserSession.getInstance().getPromoCode();
						if (DateUtils.isNotEmpty(promoCode)) {
							// contain promo code
							params.put("t_code", promoCode);
						}
					}
					params.put("code", code);
					params.put("state", state);
					params.put("channel", UserSession.getInstance().getChannel());
					params.put("ua", UserSession.getInstance().getUserAgent());
					
					// The request completes later; the activity stays open until onError,
					// onCancelled or onSuccess finishes it, since onFinished does nothing.
					ApiClient.getInstance(this).appCheck(params, new RequestCallback() {

						@Override
						public void onFinished() {

						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
                            WXEntryActivity.this.finish();
						}

						@Override
						public void onCancelled(Callback.CancelledException cex) {
							WXEntryActivity.this.finish();
						}

						@Override
						public void onSuccess(final String data) {
                            try {
                                // Empty data or a reply without r starts nothing, and the finally
                                // block only finishes.
                                if (DateUtils.isNotEmpty(data)) {
                                    JSONObject json = new JSONObject(data);
                                    if (json.has("r")) {
                                        Intent intent = null;

                                        // getInt and getString throw JSONException for a missing
                                        // or mistyped key; the catch swallows it and no activity
                                        // starts.
                                        int r = json.getInt("r");
                                        String errmsg = "";
                                        if (json.has("errmsg")) {
                                            errmsg = json.getString("errmsg");
                                        }
                                        // r 0 requires ctype and uid in the reply; only ctype
                                        // "login" stores the uid, uploads the client id and adds
                                        // ctype and uid to the intent.
                                        if (0 == r) {
                                            if (DateUtils.isNotEmpty(errmsg)) {
                                                DialogUtils.showShortToast(WXEntryActivity.this, errmsg);
                                            }
                                            String ctype = json.getString("ctype");
                                            String uid = json.getString("uid");
                                            intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                            intent.putExtra("r", r);
                                            if (DateUtils.isNotEmpty(errmsg)) {
                                                intent.putExtra("errmsg", errmsg);
                                            }
                                            if ("login".equals(ctype)) {
                                                UserSession.getInstance().setUserId(uid);
                                                UserSession.getInstance().uploadClientId();
                                                intent.putExtra("ctype", ctype);
                                                intent.putExtra("uid", uid);
                                            }
                                            WXEntryActivity.this.startActivity(intent);
                                        } else if (-1 == r) {
                                            if (DateUtils.isNotEmpty(errmsg)) {
                                                DialogUtils.showShortToast(WXEntryActivity.this, errmsg);
                                            }
                                            intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                            intent.putExtra("r", r);
                                            if (DateUtils.isNotEmpty(errmsg)) {
                                                intent.putExtra("errmsg", errmsg);
                                            }
                                            WXEntryActivity.this.startActivity(intent);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
								// Runs after success, an unmatched reply or a parse exception, so
								// this activity closes once the reply arrives.
								WXEntryActivity.this.finish();
							}
						}
					});

				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	// login result
	private static final int RETURN_MSG_TYPE_LOGIN = 1;
}
