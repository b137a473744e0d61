/*
 * Shows a menu screen in which each of seven image buttons opens a different activity, and the
 * back area finishes it. All listeners are bound once in initViews, called from onCreate, and each
 * button starts its screen with startActivity and expects no result. Only the course button passes
 * extras, handing WebActivity a title and a URL. Lifecycle callbacks log MobclickAgent events.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;

public class BlackActivity extends YBActivity {
    private LinearLayout backButton;
    private TextView titleText;
    private ImageView mobButton;
    private ImageView redButton;
    private ImageView newsButton;
    private ImageView picButton;
    private ImageView courseButton;
    private ImageView locationButton;
    private ImageView privacyButton;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        MobclickAgent.onEvent(this, "onCreate");
        // Must run before setContentView, because Android refuses window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_black);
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

        titleText = findViewById(R.id.title_name);
        titleText.setText(getString(R.string.title_black_loc));

        // Opens the same AddFriendActivity screen as the add-friend button on the empty attention
        // list.
        mobButton = findViewById(R.id.iv_loc_mob);
        mobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackActivity.this, AddFriendActivity.class);
                startActivity(intent);
            }
        });

        redButton = findViewById(R.id.iv_loc_red);
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackActivity.this, LocRedActivity.class);
                startActivity(intent);
            }
        });

        newsButton = findViewById(R.id.iv_loc_news);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackActivity.this, LocNewsActivity.class);
                startActivity(intent);
            }
        });

        picButton = findViewById(R.id.iv_loc_pic);
        picButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackActivity.this, LocPicActivity.class);
                startActivity(intent);
            }
        });

        courseButton = findViewById(R.id.iv_loc_course);
        courseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebActivity gets its page through two extras: "title" from a string resource and
                // "url" from the ApiClient singleton.
                Intent intent = new Intent(BlackActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_loc_course));
                // courseUrl is read at click time, so the value ApiClient holds at that moment is
                // what gets sent.
                intent.putExtra("url", ApiClient.getInstance(BlackActivity.this).courseUrl);
                startActivity(intent);
            }
        });

        locationButton = findViewById(R.id.iv_loc_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is held as locationButton but opens RemindActivity.
                Intent intent = new Intent(BlackActivity.this, RemindActivity.class);
                startActivity(intent);
            }
        });

        privacyButton = findViewById(R.id.iv_loc_privacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so later getIntent calls return it instead of the one that first
        // started the activity.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        readIntent();
        // Called on every resume, not just on first start, so it also runs after returning from
        // any of the screens opened here.
        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
