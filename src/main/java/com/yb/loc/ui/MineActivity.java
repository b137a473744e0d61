/*
 * Shows the session user's phone and VIP state and wires five rows that open other screens.
 * showUser reads the user fields from UserSession and is called from onResume, so values changed
 * on another screen appear when the user comes back. openOnClick builds one listener per row that
 * starts the target class with a plain intent carrying no extras.
 */
package com.yb.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

/**
 * 我的页面: the user's phone and VIP state, and the entries to buy, contacts, customer service,
 * settings and location setting.
 */
public class MineActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private TextView phoneView;
    private TextView vipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must precede setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_mine);
        // The views and listeners are set once; the user text is filled later, in onResume.
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineActivity.this.finish();
            }
        });
        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_mine));

        phoneView = findViewById(R.id.tv_mine_phone);
        vipView = findViewById(R.id.tv_mine_vip);

        // Each row opens its screen and leaves this one below it, so back returns here.
        openOnClick(R.id.rl_mine_buy, BuyActivity.class);
        openOnClick(R.id.rl_mine_contact, ContactActivity.class);
        openOnClick(R.id.rl_mine_service, ServiceActivity.class);
        openOnClick(R.id.rl_mine_setting, SettingActivity.class);
        openOnClick(R.id.rl_mine_location_setting, LocationSettingActivity.class);
    }

    /**
     * rowId must exist in yb_mine, or findViewById returns null and setting the listener throws.
     */
    private void openOnClick(int rowId, final Class<?> target) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // target is final so the anonymous listener can capture it; each row keeps its own
                // class.
                Intent intent = new Intent(MineActivity.this, target);
                startActivity(intent);
            }
        });
    }

    // Read on every resume, so a purchase made from here shows on return.
    private void showUser() {
        phoneView.setText(UserSession.getInstance().getPhone());
        // isVip picks one of two fixed strings; the raw flag itself is never shown.
        vipView.setText(getString(UserSession.getInstance().isVip() ? R.string.text_mine_vip : R.string.text_mine_not_vip));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Nothing on this screen reads the intent, so this only changes what getIntent returns.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        // showUser runs before the privacy dialog check on each resume.
        showUser();
        showPrivacyDialog();
    }
}
