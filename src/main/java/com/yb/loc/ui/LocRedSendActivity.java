/*
 * Lets the user pick one of six fixed amounts and send it with the user id in a server request,
 * then acts on the status code in the reply. initViews wires every view: the fee tip comes from
 * UserSession, six option listeners write the shared selectedAmount field and restyle the options,
 * and the send button reads that field at click time. The reply's "r" code picks the outcome: 0
 * starts a share built from the returned fields, -1 shows an alert, -2 shows an alert leading to
 * LocRedRechargeActivity, and -3 shows a full-screen dialog leading to BuyActivity. Lifecycle
 * callbacks report their names as MobclickAgent events.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * All selection state is the single selectedAmount field. The click listeners run on the UI
 * thread, so the send listener always sees the last tapped option.
 */
public class LocRedSendActivity extends YBActivity {

	private LinearLayout backButton;
	private TextView titleView;
	/**
	 * Shown only when the session's buy step is 1; otherwise it is hidden.
	 */
	private TextView feeTipsView;
	/**
	 * Six selectable amount views. Each listener marks its own view selected and resets the other
	 * five, so after any tap exactly one option is styled as selected.
	 */
	private TextView amountOption1;
	private TextView amountOption2;
	private TextView amountOption3;
	private TextView amountOption4;
	private TextView amountOption5;
	private TextView amountOption6;
	
	private Button sendButton;
	
	/**
	 * Posted as "rmm". It starts at 1, the same value as option 1, so pressing send before tapping
	 * any option posts 1. It is not written to the saved instance state, so a recreated activity
	 * starts again at 1.
	 */
	private int selectedAmount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logged before the layout is set, so the event fires even if inflation later fails.
		MobclickAgent.onEvent(this, "onCreate");
		// Must run before setContentView, because the platform rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yb_loc_red_send);

		// Runs after setContentView, because every findViewById inside needs the inflated layout.
		initViews();
	}

	private void initViews() {

		backButton = findViewById(R.id.btn_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = findViewById(R.id.title_name);
		titleView.setText(getString(R.string.title_loc_red_send));
		
	    feeTipsView = findViewById(R.id.tv_tips_loc_red_fee);
	    // Read once at creation, so a buy step that changes while this screen is open does not
	    // update the tip.
	    int buyStep = UserSession.getInstance().getBuyStep();
	    if(1 == buyStep){
	    	feeTipsView.setVisibility(View.VISIBLE);
	    	// The buy count fills the format placeholder as a string; for example, a count of 3 is
	    	// inserted as "3".
	    	feeTipsView.setText(String.format(getString(R.string.text_red_fee_tips), String.valueOf(UserSession.getInstance().getBuyCount())));
	    }else{ 
	    	// GONE rather than INVISIBLE, so the hidden tip takes no layout space.
	    	feeTipsView.setVisibility(View.GONE);
	    }
	    
	    amountOption1 = findViewById(R.id.tv_loc_red_value1);
	    amountOption2 = findViewById(R.id.tv_loc_red_value2);
	    amountOption3 = findViewById(R.id.tv_loc_red_value3);
	    amountOption4 = findViewById(R.id.tv_loc_red_value4);
	    amountOption5 = findViewById(R.id.tv_loc_red_value5);
	    amountOption6 = findViewById(R.id.tv_loc_red_value6);
	    
	    amountOption1.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 1 is worth 1. The value set here is exactly what the send button posts.
				selectedAmount = 1;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
			}	    	
	    });
	    
	    amountOption2.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 2 is worth 10. Apart from the value, only the selected view's drawable
				// and colour differ between the six listeners.
				selectedAmount = 10;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
			}	    	
	    });
	    
	    amountOption3.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 3 is worth 20.
				selectedAmount = 20;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
			}	    	
	    });
	    
	    amountOption4.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 4 is worth 50.
				selectedAmount = 50;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
			}	    	
	    });	    
	    
	    amountOption5.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 5 is worth 100.
				selectedAmount = 100;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
			}	    	
	    });
	    
	    amountOption6.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Option 6 is worth 500, the largest choice.
				selectedAmount = 500;
				amountOption1.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption1.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption2.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption2.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption3.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption3.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption4.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption4.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption5.setBackgroundResource(R.drawable.corner_loc_red_normal);
				amountOption5.setTextColor(getResources().getColor(R.color.text_loc_red_color_normal));
				amountOption6.setBackgroundResource(R.drawable.corner_loc_red_select);
				amountOption6.setTextColor(getResources().getColor(R.color.text_loc_red_color_select));
			}
	    });	    	    	    	    
	    
	    sendButton = findViewById(R.id.qb_loc_red_send_button);
	    sendButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The loading indicator is hidden either by showToastAndHideLoading on a
				// successful share or by onFinished after every outcome.
				LoadingDialogHelper.show(LocRedSendActivity.this);
				
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("uid", UserSession.getInstance().getUserId());
				// The amount is converted to its decimal text; for example, option 4 sends "50".
				params.put("rmm", String.valueOf(selectedAmount));
				ApiClient.getInstance(LocRedSendActivity.this).getRewardDetail(params, new RequestCallback(){

					public void onSuccess(String result) {
						try {
							// An empty reply, or one without "r", shows nothing. Only the loading
							// indicator goes away, in onFinished.
							if(DateUtils.isNotEmpty(result)){
								JSONObject resultObj = new JSONObject(result);
								if(resultObj.has("r")){
									int status = resultObj.getInt("r");
									// errmsg defaults to empty, and each branch checks isNotEmpty,
									// so for -1, -2 and -3 a reply without a message produces no
									// visible response.
									String errorMsg = "";
									if(resultObj.has("errmsg")){
										errorMsg = resultObj.getString("errmsg");
									}
									
									// On status 0 a non-empty message is toasted first, and the
									// share still goes ahead.
									if(0 == status){
										if(DateUtils.isNotEmpty(errorMsg))
											DialogUtils.showShortToast(LocRedSendActivity.this, errorMsg);
										
										// getJSONObject and getString throw if "result" or any key
										// read here is missing. The catch below then shows the
										// failure toast, and no share starts.
										JSONObject shareJson = resultObj.getJSONObject("result");
										shareJson.getString("ss");
										String url = shareJson.getString("url");
										String title = shareJson.getString("title");
										String pic = shareJson.getString("pic");
										String key = shareJson.getString("sign");
										// The loading indicator is hidden and the user is told of
										// the jump before AppUtils.share hands off with the
										// returned url, title (used twice), pic and sign values
										// and the fixed "weixin" and "false" arguments.
										DialogUtils.showToastAndHideLoading(LocRedSendActivity.this, LocRedSendActivity.this.getResources().getString(R.string.text_jumping_red_send));
										
										//调用微信发出一个页面
										AppUtils.share(LocRedSendActivity.this, url, title, title, pic, "weixin", "false", key);
									
									}else if(-1 == status){
										// Status -1: a plain alert carrying the server message,
										// with no further action.
										if(DateUtils.isNotEmpty(errorMsg))
											DialogUtils.showAlertDialog(LocRedSendActivity.this, errorMsg);
									}else if(-2 == status){
										// Status -2: an alert whose button opens
										// LocRedRechargeActivity.
										if(DateUtils.isNotEmpty(errorMsg))
											DialogUtils.showAlertDialogWithClick(LocRedSendActivity.this, errorMsg, new View.OnClickListener(){

												public void onClick(View v) {
													Intent intent = new Intent(LocRedSendActivity.this, LocRedRechargeActivity.class);
													startActivity(intent);													
												}});
									}else if(-3 == status){
										if(DateUtils.isNotEmpty(errorMsg)){
											// Inflated without a parent, so the width and height
											// set on the window below decide the dialog size.
											View popView = LayoutInflater.from(LocRedSendActivity.this).inflate(R.layout.yb_unlock_pop, null);
                                            final Dialog pop = new Dialog(LocRedSendActivity.this);
                                            TextView msgView = popView.findViewById(R.id.qb_unlock_pop_msg);
                                            msgView.setText(errorMsg);
                                            // Opens BuyActivity. This listener does not dismiss
                                            // the dialog, so it is still showing when the user
                                            // comes back.
                                            Button unlockBtn = popView.findViewById(R.id.qb_unlock_pop_button_unlock);
                                            unlockBtn.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(LocRedSendActivity.this, BuyActivity.class);
                                                    startActivity(intent);                                            
                                                }
                                            });
                                            Button cancelBtn = popView.findViewById(R.id.qb_unlock_pop_button_cancel);
                                            cancelBtn.setOnClickListener(new View.OnClickListener() {
												public void onClick(View view) {
                                                    // Any exception from dismiss is swallowed, so a tap
                                                    // on a dialog that is already closing cannot crash
                                                    // the screen.
                                                    if (pop != null) {
                                                        try {
                                                            pop.dismiss();
                                                        } catch(Exception e){}

                                                    }
                                                }
                                            });
                                            pop.setContentView(popView);
                                            // getWindow can return null; in that case the
                                            // transparent background and full-screen sizing are
                                            // skipped and the dialog keeps its default look.
                                            Window win = pop.getWindow();
                                            if (win != null)
                                            {
                                                // The transparent background and the MATCH_PARENT
                                                // width and height let the layout's own drawing fill
                                                // the screen, without the default dialog frame.
                                                win.setBackgroundDrawableResource(android.R.color.transparent);
                                                WindowManager.LayoutParams lp = win.getAttributes();
                                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                                                win.setAttributes(lp);
                                                win.setGravity(Gravity.CENTER);
                                            }
                                            // The back key closes the dialog, but a touch outside
                                            // it does not, so it can only be left by back, cancel
                                            // or unlock.
                                            pop.setCancelable(true);
                                            pop.setCanceledOnTouchOutside(false);
                                            pop.show();
											
										}
									}
									
								}
							}
						} catch (Exception ex) {
							// JSON parse errors and missing keys end here with the generic failure
							// toast. The loading indicator is still dismissed by onFinished.
							DialogUtils.showShortToast(LocRedSendActivity.this, getString(R.string.tips_request_failed));
						}
					}

					// Network errors and cancellations show no message. Cleanup relies on
					// onFinished alone.
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					public void onCancelled(Callback.CancelledException ex) {
					}

					// Under the xUtils callback contract this runs after success, error or
					// cancellation, so the indicator shown at the start of the click is always
					// hidden.
					public void onFinished() {
						LoadingDialogHelper.dismiss();
					}});
			}});
	}

    private void readIntent() {
    	getIntent();
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Stores the new intent so that getIntent, called from readIntent during the onResume that
    	// follows, returns it instead of the launch intent.
    	setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The lifecycle events are named after their callbacks, so analytics can pair onResume
		// with onPause and onCreate with onDestroy.
		MobclickAgent.onEvent(this, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onEvent(this, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is left entirely to the base class, so back still finishes the activity.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onEvent(this, "onResume");

		// Runs on every resume, including the return from LocRedRechargeActivity or BuyActivity,
		// both of which are started from this screen.
		readIntent();
		
		// Called on each resume after the intent is read, not only once at creation.
		showPrivacyDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the base class state is saved, so the selected option and its styling are not
		// restored after recreation.
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request codes are handled here. The recharge and buy screens are started with
		// startActivity, so they never report back through this method.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
