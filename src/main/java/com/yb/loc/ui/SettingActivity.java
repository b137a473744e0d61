/*
 * Builds the settings screen. After the titleless window and layout are set, initView binds each
 * row to its action. The privacy and payment rows open WebActivity with a title and a URL taken
 * from the ApiClient singleton. The version row shows the installed version name, and the update
 * row hands off to AppStateUtil.checkUpdate. Logout clears the UserSession and restarts the app at
 * the login screen in a fresh task. Lifecycle callbacks log analytics events, and onResume
 * re-reads the intent and calls the inherited showPrivacyDialog.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.AppStateUtil;

public class SettingActivity extends YBActivity
{

	private LinearLayout backButton;
	private TextView titleView;

	private RelativeLayout privacyLayout;
	private RelativeLayout agreementLayout;
	private RelativeLayout updateLayout;
	private TextView versionView;
	private Button logoutButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MobclickAgent.onEvent(this, "onCreate");

		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yb_setting);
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
				SettingActivity.this.finish();
			}
		});
		titleView = findViewById(R.id.title_name);
		// The shared title bar layout is reused, so the text is set here rather than in the
		// layout.
		titleView.setText(getString(R.string.title_setting));

		// privacy
		privacyLayout = findViewById(R.id.qb_setting_privacy);
		privacyLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, WebActivity.class);
				// WebActivity receives the page through the string extras title and url; the URL
				// field is read from the ApiClient instance at click time.
				intent.putExtra("title",getString(R.string.text_privacy_policy));
				intent.putExtra("url",ApiClient.getInstance(SettingActivity.this).privacyUrl);
				startActivity(intent);
			}
		});

		// payment agreement
		agreementLayout = findViewById(R.id.qb_setting_agreement);
		agreementLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, WebActivity.class);
				// Same handoff as the privacy row, only the title resource and the paymentUrl
				// field differ.
				intent.putExtra("title",getString(R.string.text_payment_agreement));
				intent.putExtra("url",ApiClient.getInstance(SettingActivity.this).paymentUrl);
				startActivity(intent);
			}
		});

		// show version
		versionView = findViewById(R.id.tv_cur_version);
		// The label resource and version name are joined inside parentheses, so for version name
		// 1.2.0 the text is the label followed by 1.2.0, wrapped in brackets.
		versionView.setText("("+getString(R.string.text_cur_version)+ AppStateUtil.getVersionName(this)+")");

		// update
		updateLayout = findViewById(R.id.qb_setting_check_update);
		updateLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs the update check from AppStateUtil with this screen as context.
				AppStateUtil.checkUpdate(SettingActivity.this, false);
			}
		});

		// logout
		logoutButton = findViewById(R.id.qb_setting_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The session is cleared before the login screen starts, so LoginActivity never
				// sees the old user.
				UserSession.getInstance().logout();

				// back to login
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK empties the whole task, so pressing back on
				// the login screen cannot return to settings or any screen that was open behind
				// it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// Finishing explicitly also ends this instance in case the flags have not yet torn
				// it down.
				SettingActivity.this.finish();
			}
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
		// Keeps getIntent pointed at the newest intent for readIntent in onResume.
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

		// Called on each resume, after the intent is re-read, like the other YBActivity screens.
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
