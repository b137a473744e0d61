package com.yb.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.PrefsUtil;

/**
 * 隐私锁设置页面. The switch is the only writer of the "pvc" pref that SplashActivity and
 * YBActivity read.
 */
public class PrivacyActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private Switch lockSwitch;
    private TextView stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must precede setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_privacy);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyActivity.this.finish();
            }
        });
        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_privacy_lock));

        stateView = findViewById(R.id.tv_privacy_state);
        lockSwitch = findViewById(R.id.sw_privacy_lock);
        // The stored state is shown before the listener is attached, so it is not written back.
        boolean locked = PrefsUtil.getBoolean(this, "pvc");
        lockSwitch.setChecked(locked);
        showState(locked);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(PrivacyActivity.this, "pvc", isChecked);
                if (isChecked) {
                    // A pause left over from an earlier home or back press would lock the app at
                    // the next screen; the lock starts counting from now.
                    UserSession.getInstance().setPaused(false);
                }
                showState(isChecked);
            }
        });
    }

    private void showState(boolean locked) {
        stateView.setText(getString(locked ? R.string.text_privacy_lock_on : R.string.text_privacy_lock_off));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        showPrivacyDialog();
    }
}
