package com.yb.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;

/**
 * 资讯定位页面 (no behaviour yet)
 */
public class LocNewsActivity extends YBActivity {

    // 左上角返回
    private LinearLayout backButton;

    // 中间title标题
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");

        // The no-title feature must be requested before setContentView, because Android rejects
        // window features after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_loc_news);

        // 创建标题
        initViews();
    }

    // 创建标题
    private void initViews() {
        // 左侧返回按钮
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocNewsActivity.this.finish();
            }
        });
        // 中央标题
        titleView = findViewById(R.id.title_name);
        // The title is fixed for this page and does not depend on intent extras.
        titleView.setText(getString(R.string.title_loc_news));
    }

    private void checkIntent() {
        getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return this intent rather than the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle step reports an analytics event named after the callback.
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
        checkIntent();
        showPrivacyDialog();
    }
}
