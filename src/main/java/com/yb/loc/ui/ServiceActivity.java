/*
 * Shows a customer service screen. onCreate hides the title bar, inflates the layout and wires a
 * back button and title, then asks ApiClient.getKefu for contact details keyed by the session's
 * user id and channel. The asynchronous success callback parses the JSON reply and fills the email
 * and QQ views only when the result code r is 0 and a list object is present. A parse error,
 * network error or cancellation leaves the views as the layout set them. Every lifecycle step logs
 * an analytics event, and onResume also calls the inherited showPrivacyDialog.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class ServiceActivity extends YBActivity
{

	private LinearLayout backButton;
	private TextView titleView;

	private TextView emailView;
	private TextView qqView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MobclickAgent.onEvent(this, "onCreate");

		// The window feature has to be requested before setContentView adds content, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yb_service);
		// initView runs after setContentView because every findViewById in it needs the inflated
		// layout.
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		backButton = findViewById(R.id.btn_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ServiceActivity.this.finish();
			}
		});
		titleView = findViewById(R.id.title_name);
		titleView.setText(getString(R.string.title_custom_service));

		emailView = findViewById(R.id.tv_customer_email);
		qqView = findViewById(R.id.tv_customer_qq);

		// load kefu info
		Map<String, String> params = new HashMap<>();
		// Both request parameters come from the UserSession singleton, so the contact details are
		// asked for the signed-in user and channel.
		params.put("uid", UserSession.getInstance().getUserId());
		params.put("channel", UserSession.getInstance().getChannel());
		ApiClient.getInstance(this).getKefu(params, new RequestCallback() {
			@Override
			public void onSuccess(String data) {
				try {
					// An empty reply is dropped before JSON parsing, so the text views keep their
					// layout defaults.
					if (DateUtils.isNotEmpty(data)) {
						JSONObject object = new JSONObject(data);
						if (object.has("r")) {
							int resultCode = object.getInt("r");
							// A reply such as {"r":0,"list":{...}} fills the views; r of 1, or r
							// of 0 without list, changes nothing.
							if (resultCode==0 && object.has("list")) {
								// parse info
								JSONObject listObj = object.getJSONObject("list");
								// Both getString calls run before either setText, so a missing
								// email or qq key throws into the catch below and neither view is
								// updated.
								String email = listObj.getString("email");
								String qq = listObj.getString("qq");
								emailView.setText(email);
								qqView.setText(qq);
							}
						}
					}
				}
				catch (Exception e) {}
			}
			@Override
			public void onError(Throwable error, boolean isOnCallback) {}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	/**
	 * Reads the current intent
	 */
	private void readIntent()
	{
		getIntent();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls, such as readIntent in onResume,
		// see the newest launch intent instead of the first one.
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onEvent(this, "onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		MobclickAgent.onEvent(this, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MobclickAgent.onEvent(this, "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onEvent(this, "onResume");

		readIntent();

		// Runs on every resume, after readIntent, so the inherited privacy dialog logic gets a
		// chance each time the screen returns to the front.
		showPrivacyDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}
