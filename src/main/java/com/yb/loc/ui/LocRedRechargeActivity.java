/*
 * Shows a recharge screen where the user picks one of four amounts, keeps an agreement box ticked,
 * and pays by WeChat app pay, a WeChat mini program or Alipay. onCreate builds and wires the
 * views, then fetches the user's profile; when r is 0 it copies pay settings into the UserSession
 * singleton and reruns updateMenuVisibility, so which of three button menus appears depends on the
 * stored reward type. Every pay button goes through payByWechat or payByAlipay, which check
 * agreeChecked before calling one of three request methods. Each request posts uid, os, tt
 * (totalFee) and mm (selectedAmount) and hands the server's result to the matching payment SDK.
 * The lifecycle callbacks log analytics events through MobclickAgent.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.pay.AlipayTask;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;
import com.yb.loc.wxapi.WxConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 地图红包充值界面
 */
public class LocRedRechargeActivity extends Activity {

	/**
	 * Tapping it finishes the activity, with no result set.
	 */
	private LinearLayout backLayout; 
	
	private TextView titleView; 
	/**
	 * Tapping anywhere in this row toggles agreeChecked, not only tapping the check image.
	 */
	private RelativeLayout agreeLayout;
	
	/**
	 * Swaps between qb_check_blue and qb_buy_circle_normal to mirror agreeChecked.
	 */
	private ImageView agreeCheckImage;
	
	/**
	 * Starts at 0 but initViews sets it to 1, so the agreement begins ticked; both pay paths stop
	 * with a toast while it is 0.
	 */
	private int agreeChecked=0; // 协议是否勾选了  1勾选了 0未勾选
	private Button agreementButton; 
	
	/**
	 * Each amount view's listener sets selectedAmount to its own number and restyles all four
	 * views.
	 */
	private TextView amount100Text;
	private TextView amount500Text;
	private TextView amount20Text;
	private TextView amount50Text;
	
	/**
	 * Visible for reward types 1, 3 and 5 and for any unlisted value.
	 */
	private LinearLayout menu1Layout; 
	
	private LinearLayout wechatLayout; // 微信支付的部分
	private ImageView wechatButton; // 点击微信支付  
	private LinearLayout alipayLayout; // 支付宝支付的部分 
	private ImageView alipayButton; // 点击支付宝支付 
	
	/**
	 * Visible only for reward type 2.
	 */
	private LinearLayout menu2Layout; 
	private ImageView wechatButton2; // 点击微信支付 
	private TextView alipayButton2; // 点击支付宝支付
	
	/**
	 * Visible only for reward type 4.
	 */
	private LinearLayout menu3Layout; 
	
	private ImageView alipayButton3; // 点击支付宝支付 
	private TextView wechatButton3; // 点击微信支付 
	
	/**
	 * Holds 20 until a tap changes it; only the four amount listeners change it, to 20, 50, 100 or
	 * 500, and every pay request sends it as "mm".
	 */
	private int selectedAmount = 20; // 选中的充值的金额 
	
	/**
	 * Replaced with a new instance each time a WeChat pay or mini program response succeeds.
	 */
	private IWXAPI wxApi; // 微信支付API 

	/**
	 * Not changed anywhere in this class; sent as "tt", copied into PayReq.extData and passed to
	 * AlipayTask as its trade number argument.
	 */
	private int totalFee = 10000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs the analytics event named after this callback; the other lifecycle methods do the
		// same with their own names.
		MobclickAgent.onEvent(this,"onCreate");
		// Must run before setContentView, since Android throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 这里无标题
		setContentView(R.layout.yb_loc_red_recharge);

		// 获取控件
		initViews();

		// 请求服务器，获取我的信息
		Map<String, String> params = new HashMap<String, String>();
		// The profile request needs the stored user id and channel, so UserSession must already
		// hold them when this screen opens.
		params.put("uid", UserSession.getInstance().getUserId());
		params.put("channel", UserSession.getInstance().getChannel());
		// onError, onCancelled and onFinished do nothing, so after a failed request the menus stay
		// as initViews set them from the values already in UserSession.
		ApiClient.getInstance(this).getMine(params, new RequestCallback() {
			
			@Override
			public void onSuccess(String result) {
				try {
					// Any exception thrown below, such as a missing key read by getInt or
					// getString, is swallowed by the catch, and values stored before that point
					// stay stored.
					if (DateUtils.isNotEmpty(result)) {
						JSONObject json = new JSONObject(result);
						if (json.has("r")) {
							int r = json.getInt("r");
							if (0 == r) {
								// pay_type is read without a has check, so a response without it
								// throws and nothing else is stored.
								String payType = json.getString("pay_type");
								UserSession.getInstance().setPayType(payType);
								// ptras is read only when ptrw exists, and it has no has check of
								// its own.
								if (json.has("ptrw")) {
									String pay = json.getString("ptrw");
									UserSession.getInstance().setPayChannel(pay);
									int status = json.getInt("ptras");
									UserSession.getInstance().setNewUser(status);
								}
								
								// rfa is read only together with rff; if rfa is missing, rff has
								// already been stored when the read throws.
								if (json.has("rff")) {
									int rff = json.getInt("rff");
									UserSession.getInstance().setBuyStep(rff);

									int rfa = json.getInt("rfa");
									UserSession.getInstance().setBuyCount(rfa);
								}
								
								if (json.has("bt")) {
									int bannerType = json.getInt("bt");
									UserSession.getInstance().setBannerType(bannerType);
								}
								
								// 充值页面的菜单样式类型 
								if (json.has("rt")) {
									int rewardType = json.getInt("rt");
									UserSession.getInstance().setRewardType(rewardType);
								}
								
								// Runs after rt is stored and before vip is read, so the menus
								// update even when a later field is missing and throws.
								updateMenuVisibility(); // 更新显示
								
								// A vip of 1 is only stored; 0 is stored and also loads the
								// subscription and binfo fields; any other value stores nothing.
								int vip = json.getInt("vip");
					            if (1 == vip) {
					            	UserSession.getInstance().setVip(vip);
					            } else if (vip == 0) {
					            	UserSession.getInstance().setVip(vip);
					            	// sub_expire_str and is_sub_expire are read without a has
					            	// check, so missing either throws after the feature level and
					            	// page count are already set.
					            	if (json.has("sub_type") && json.has("sub_expire")) {
					            		String subType = json.getString("sub_type"); 
					            		int availablePages = json.getInt("sub_expire"); 
					            		
					            		UserSession.getInstance().setFeatureLevel(subType);
					            		UserSession.getInstance().setPageCount(availablePages);
					            		
					            		UserSession.getInstance().setPendingCode(json.getString("sub_expire_str"));
					            		UserSession.getInstance().setAdDisplayEnabled(json.getInt("is_sub_expire"));
					            		if (json.has("sub_type_val") && json.has("sub_type_desc")) {
					            			int subTypeVal = json.getInt("sub_type_val");
					            			String subTypeDesc = json.getString("sub_type_desc");
					            			
					            			UserSession.getInstance().setSceneType(subTypeVal);
					            			UserSession.getInstance().setAdSource(subTypeDesc);
					            		}
					            	}
					            	// An empty binfo is skipped, leaving any earlier value in
					            	// UserSession.
					            	if (json.has("binfo")) {
					            		String binfo = json.getString("binfo");
					            		if (DateUtils.isNotEmpty(binfo)) {
					            			// 将附加信息存储下来 
					            			UserSession.getInstance().setBinfo(binfo);
					            		}
					            	}
					            }
							}
						}
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFinished() {
			}
			
			@Override
			public void onError(Throwable e, boolean isOnCallback) {
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}
		});

	}

	private void initViews() {
		
		// 左边按钮
		backLayout = findViewById(R.id.btn_left);
		// The back control only closes this screen; it does not cancel a request that is still in
		// flight.
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 头部的标题 
		titleView = findViewById(R.id.title_name);
		titleView.setText(getString(R.string.title_loc_red_recharge)); // 地图红包充值 
		
		// 协议的选中和点击 
		agreeLayout = findViewById(R.id.qb_recharge_layout_agree);
		agreeCheckImage = findViewById(R.id.qb_recharge_image_agree);
		// 首先默认是选中的, 置为蓝色
		agreeCheckImage.setImageResource(R.mipmap.qb_check_blue);
		// The default tick set here is what payByWechat and payByAlipay check first, e.g. an
		// immediate tap on a pay button passes the check.
		agreeChecked = 1;
		agreeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only 0 and 1 are ever assigned, so each tap flips the value and the image
				// together.
				if (agreeChecked == 0) {
					// 置为蓝色选中
					agreeCheckImage.setImageResource(R.mipmap.qb_check_blue);
					agreeChecked = 1;
				} else if (1 == agreeChecked) {
					// 置为未选中
					agreeCheckImage.setImageResource(R.mipmap.qb_buy_circle_normal);
					agreeChecked = 0;
				}
			}
		});
		// Opens WebActivity with a title and ApiClient's paymentUrl under the extras "title" and
		// "url".
		agreementButton = findViewById(R.id.qb_recharge_agreement);
		// 协议的点击
		agreementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击充值协议的点击事件 
				Intent intent = new Intent(LocRedRechargeActivity.this, WebActivity.class);
				intent.putExtra("title", getString(R.string.text_payment_agreement)); // 充值协议
				intent.putExtra("url", ApiClient.getInstance(LocRedRechargeActivity.this).paymentUrl);
				startActivity(intent);
			}
		});
		
		// 菜单1: 微信和支付宝
		menu1Layout =findViewById(R.id.ll_recharge_menu1); 
		
		// 微信支付
		menu2Layout = findViewById(R.id.ll_recharge_menu2);
		wechatButton2 = findViewById(R.id.qb_recharge_button_wechat2);
		alipayButton2 = findViewById(R.id.qb_recharge_button_alipay2);
		
		// 设置下划线
		try {
			// Underlines the text-style Alipay link in menu 2; any exception here is swallowed and
			// the link keeps its plain style.
			alipayButton2.getPaint().setUnderlineText(true);
			alipayButton2.getPaint().setAntiAlias(true);
			alipayButton2.postInvalidate();
		} catch (Exception e) {
		}

		// 支付宝支付：
		menu3Layout = findViewById(R.id.ll_recharge_menu3);
		alipayButton3 = findViewById(R.id.qb_recharge_button_alipay3);
		wechatButton3 = findViewById(R.id.qb_recharge_button_wechat3);
	
		
		// 设置下划线
		try {
			// Same underline styling for the text-style WeChat link in menu 3.
			wechatButton3.getPaint().setUnderlineText(true);
			wechatButton3.getPaint().setAntiAlias(true);
			wechatButton3.postInvalidate();
		} catch (Exception e) {
		}
		
		
		// 微信支付的按钮 ,   点击微信支付的点击 
		wechatLayout = findViewById(R.id.ll_recharge_wechat);
		wechatButton = findViewById(R.id.qb_recharge_button_wechat);
		// All three WeChat controls, one per menu, call payByWechat, so the agreement check and
		// channel choice are the same in every menu.
		wechatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 充值处理
				payByWechat();
			}
		});
		wechatButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 充值处理
				payByWechat();
			}
		});
		wechatButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 充值处理
				payByWechat();
			}
		});

		// Its visibility is set from isNewUser before updateMenuVisibility runs, so reward type 3
		// can still hide it afterwards.
		alipayLayout = findViewById(R.id.ll_recharge_alipay);
		
		// 新用户才显示
		if (UserSession.getInstance().isNewUser()) {
			alipayLayout.setVisibility(View.VISIBLE);
		} else {
			alipayLayout.setVisibility(View.GONE);
		}
		
		// 点击支付宝支付
		alipayButton = findViewById(R.id.qb_recharge_button_alipay);
		// All three Alipay controls call payByAlipay, whatever menu they sit in.
		alipayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 支付宝支付的处理
				payByAlipay();
			}
		});
		alipayButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 支付宝支付的处理
				payByAlipay();
			}
		});
		
		alipayButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 支付宝支付的处理
				payByAlipay();
			}
		});
		
		// 这里判断显示
		updateMenuVisibility();

		// 这里针对100 500 20 50个数字 ,进行了点击事件的设置
		amount100Text = findViewById(R.id.tv_loc_red_recharge1);
		// The views recharge1 to recharge4 map to 100, 500, 20 and 50. After a tap, the tapped
		// view gets the select drawable and color and the other three get the normal ones, so only
		// one looks selected.
		amount500Text = findViewById(R.id.tv_loc_red_recharge2);
		amount20Text = findViewById(R.id.tv_loc_red_recharge3);
		amount50Text = findViewById(R.id.tv_loc_red_recharge4);
		
		amount100Text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// E.g. tapping this view makes the next pay request send mm = "100".
				selectedAmount = 100;
				amount100Text
						.setBackgroundResource(R.drawable.corner_loc_recharge_select);
				amount100Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_select));

				amount50Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount50Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount500Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount500Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount20Text
						.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount20Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

			}
		});
		amount500Text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedAmount = 500;
				amount100Text
						.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount100Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

				amount500Text.setBackgroundResource(R.drawable.corner_loc_recharge_select);
				amount500Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_select));
				
				amount20Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount20Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount50Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount50Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

			}
		});
		amount20Text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedAmount = 20;
				amount100Text
						.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount100Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount500Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount500Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

				amount20Text.setBackgroundResource(R.drawable.corner_loc_recharge_select);
				amount20Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_select));
				
				amount50Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount50Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

			}
		});
		
		amount50Text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedAmount = 50;
				amount100Text
						.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount100Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount500Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount500Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));
				
				amount20Text.setBackgroundResource(R.drawable.corner_loc_recharge_normal);
				amount20Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_normal));

				amount50Text.setBackgroundResource(R.drawable.corner_loc_recharge_select);
				amount50Text.setTextColor(getResources().getColor(
						R.color.text_loc_red_recharge_select));
			}
		});

	}
	
	// 根据不同的情况,选择显示不同的菜单
	private void updateMenuVisibility () {
		// Reads the value stored from the profile's "rt" field; before that response arrives it is
		// whatever UserSession already holds.
		int rewardType = UserSession.getInstance().getRewardType(); 
		if (1 == rewardType) {
			// 微信,支付宝都显示
			menu1Layout.setVisibility(View.VISIBLE);
			menu2Layout.setVisibility(View.GONE);
			menu3Layout.setVisibility(View.GONE);
		} else if (2 == rewardType) {
			menu1Layout.setVisibility(View.GONE);
			menu2Layout.setVisibility(View.VISIBLE);
			menu3Layout.setVisibility(View.GONE);
		} else if (3 == rewardType) {
			// 只显示微信 ,不显示支付宝
			menu1Layout.setVisibility(View.VISIBLE);
			// Type 3 keeps menu 1 but hides its Alipay part, overriding the new-user visibility
			// set in initViews.
			alipayLayout.setVisibility(View.GONE); 
			menu2Layout.setVisibility(View.GONE);
			menu3Layout.setVisibility(View.GONE);
		} else if (4 == rewardType) {
			menu1Layout.setVisibility(View.GONE);
			menu2Layout.setVisibility(View.GONE);
			menu3Layout.setVisibility(View.VISIBLE);
		} else if (5 == rewardType) {
			// 只显示支付宝
			menu1Layout.setVisibility(View.VISIBLE);
			// Type 5 keeps menu 1 but hides its WeChat part.
			wechatLayout.setVisibility(View.GONE);
			menu2Layout.setVisibility(View.GONE);
			menu3Layout.setVisibility(View.GONE);
		} else {
			// 默认显示菜单1
			menu1Layout.setVisibility(View.VISIBLE);
			menu2Layout.setVisibility(View.GONE);
			menu3Layout.setVisibility(View.GONE);
		}
	}

	// 通过微信支付
	private void payByWechat()  {
		// Returns before any network call when the agreement is unticked.
		if (agreeChecked == 0) {
			DialogUtils.showShortToast(this,
					getString(R.string.please_agree_buy_protocol));
			return;
		} else {
			DialogUtils.showToastAndHideLoading(this,
					getString(R.string.text_jumping_pay));

			// 这里需要判断是微信小程序支付(xcx)的还是安卓端(app)的支付 
			// 如果等于 app就是app支付
			// 如果等于xcx就是小程序支付 
			String channel = UserSession.getInstance().getPayChannel();
			
			if ("app".equals(channel)) {
				// 安卓端(微信APP支付)
				requestWechatPay();
			} else if ("xcx".equals(channel)) {
				// 微信小程序支付 
				requestMiniProgramPay();
			} else {
				// 默认用微信支付 
				requestWechatPay();
			}
		}
	}

	// 通过支付宝支付
	private void payByAlipay() {

		// Same agreement check as payByWechat; there is no channel choice on this path.
		if (agreeChecked == 0) {
			DialogUtils.showShortToast(this,
					getString(R.string.please_agree_buy_protocol));
			return;
		} else {
			DialogUtils.showToastAndHideLoading(this,
					getString(R.string.text_jumping_pay));
			// 根据充值金额跳转到支付宝支付
			requestAlipayPay();
		}
	}
	
	/**
	 * 微信小程序支付
	 */
	private void requestMiniProgramPay () {

		// Same four parameters as the other two pay requests; only the ApiClient endpoint differs.
		String uid = UserSession.getInstance().getUserId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("os", "android");
		params.put("tt", String.valueOf(totalFee));
		params.put("mm", String.valueOf(selectedAmount));
		ApiClient.getInstance(this).xcxPay(params, new RequestCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					if (DateUtils.isNotEmpty(result)) {
						JSONObject json = new JSONObject(result);
						if (json.has("r")) {
							int r = json.getInt("r");
							if (0 == r) {

								// 成功了,其他大部分参数, 服务器都获取好了, 只需要原样传给微信服务器即可
								JSONObject jsonResult = json.getJSONObject("result");
								// The appid comes from the response rather than from a constant,
								// and is stored in WxConfig before the API is registered with it.
								String appId = jsonResult.getString("appid");

								// 安卓端调用小程序，根据appid，注册调用
								WxConfig.getInstance().setAppId(appId);
								// The API is created with a null app id and then registered with
								// the server's one, so a new instance is made for each response.
								wxApi = WXAPIFactory.createWXAPI(LocRedRechargeActivity.this, null);
								wxApi.registerApp(appId);

								String ghId = jsonResult.getString("ghid"); // 小程序原始ID
								String path = jsonResult.getString("path"); // 具体跳转页面
								// Only a status of 1 selects type 0; any other value, including 0,
								// selects type 2.
								int status = jsonResult.getInt("status");
								WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
								req.userName = ghId; // 填小程序原始id
								req.path = path; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
								if (1 == status) {
									// 正式版
									req.miniprogramType = 0;
								} else {
									// 体验版
									req.miniprogramType = 2;
								}

								// 去微信小程序充值页面
								wxApi.sendReq(req);

								// Returning here skips the failure toast below; onFinished still
								// dismisses the loading dialog.
								return;
							}
						}
					}
				} catch (Exception e) {
				}
				// Reached when the result is empty, has no "r", has a nonzero r, or throws while
				// parsing or sending.
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}

			@Override
			public void onError(Throwable e, boolean isOnCallback) {
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Dismissed on every outcome, including a failed parse or a network error, which
				// also show the failure toast.
				LoadingDialogHelper.dismiss();
			}
		});
	}

	// 请求微信支付
	private void requestWechatPay() {

		// Builds the same request as the mini program path but calls appPay, whose result carries
		// the signed fields PayReq needs.
		String uid = UserSession.getInstance().getUserId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("os", "android");
		params.put("tt", String.valueOf(totalFee));
		params.put("mm", String.valueOf(selectedAmount));
		ApiClient.getInstance(this).appPay(params, new RequestCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					if (DateUtils.isNotEmpty(result)) {
						JSONObject json = new JSONObject(result);
						if (json.has("r")) {
							int r = json.getInt("r");
							if (0 == r) {
								// 成功了,其他大部分参数, 服务器都获取好了, 只需要原样传给微信服务器即可
								JSONObject jsonResult = json.getJSONObject("result");
								// 这里注册appid
								String appId = jsonResult.getString("appid");

								// 安卓客户端，根据appid，注册调用
								WxConfig.getInstance().setAppId(appId);
								wxApi = WXAPIFactory.createWXAPI(LocRedRechargeActivity.this, null);
								wxApi.registerApp(appId);

								// Every field is copied as received from the server; a missing key
								// throws, so the payment is not sent and the failure toast
								// appears.
								PayReq request = new PayReq();
								request.appId = jsonResult.getString("appid");
								request.partnerId = jsonResult.getString("partnerid");
								request.prepayId = jsonResult.getString("prepayid");
								request.nonceStr = jsonResult.getString("noncestr");// 随机
								request.timeStamp = jsonResult.getString("timestamp");;
								request.packageValue = jsonResult.getString("package");
								request.sign = jsonResult.getString("sign");

								// 额外数据
								request.extData = String.valueOf(totalFee);

								// 调起微信支付
								wxApi.sendReq(request);

								// Skips the failure toast once the request has been handed to
								// WeChat.
								return;
							}
						}
					}
				} catch (Exception e) {
				}
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}

			@Override
			public void onFinished() {
				// Runs after success, failure or error alike, so the loading dialog does not stay
				// open.
				LoadingDialogHelper.dismiss();
			}

			@Override
			public void onError(Throwable e, boolean isOnCallback) {
				// onError only shows the toast; the dialog is closed in onFinished.
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

		});
	}

	// 请求支付宝支付生成的数据信息
	private void requestAlipayPay() {

		String uid = UserSession.getInstance().getUserId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("os", "android");
		params.put("tt", String.valueOf(totalFee));
		params.put("mm", String.valueOf(selectedAmount));
		// The aliAppPay response carries the whole order string in "result", unlike the WeChat
		// paths, which receive a JSON object.
		ApiClient.getInstance(this).aliAppPay(params, new RequestCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					if (DateUtils.isNotEmpty(result)) {
						JSONObject json = new JSONObject(result);
						if (json.has("r")) {
							int r = json.getInt("r");
							if (0 == r) {
								// 说明成功了
								// 执行json
								String info = json.getString("result");
								String outTradeNo = String.valueOf(totalFee);

								// AlipayTask runs the payment and returns right away; the loading
								// state is cleared by onFinished below.
								new AlipayTask(LocRedRechargeActivity.this, info, outTradeNo).execute();
								return;
							} else if (-1 == r) {
								// 其他失败原因，根据提示信息表现
								String tip = "";
								// Only r == -1 with a non-empty errmsg shows its own toast. Other
								// codes and parse failures show the failure toast, with the loading
								// state still cleared in onFinished.
								if (json.has("errmsg")) {
									tip = json.getString("errmsg");
								}

								if (DateUtils.isNotEmpty(tip)) {
									DialogUtils.showShortToast(LocRedRechargeActivity.this, tip);
									return;
								}
							}
						}
					}
				} catch (Exception e) {
				}
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}

			@Override
			public void onFinished() {
				LoadingDialogHelper.dismiss();
			}

			@Override
			public void onError(Throwable e, boolean isOnCallback) {
				DialogUtils.showShortToast(LocRedRechargeActivity.this, getString(R.string.tips_request_failed));
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

		});
	}

	/**
	 * 读取当前的intent
	 */
	private void reloadIntent(){
		// Reads the current intent, which onNewIntent updates whenever the activity receives a new
		// one.
		getIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would keep returning the intent that first
		// started the activity.
		setIntent(intent);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onEvent(this,"onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onEvent(this,"onStop");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this,"onDestroy");
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key through, so Back uses the default behaviour and finishes the activity.
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Logs the resume event before reloadIntent runs.
		MobclickAgent.onEvent(this,"onResume");
		
		reloadIntent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Passes through; results from the payment screens are not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
