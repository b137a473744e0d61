/*
 * Loads a page given by intent extras into an in-screen WebView with JavaScript and DOM storage
 * turned on. showPage reads the extras at creation and again from onNewIntent, so a reused
 * instance switches to the new page and title. An absent or empty title or url leaves the current
 * one unchanged. Back first steps through the WebView history, and onDestroy releases the WebView.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.util.DateUtils;

/**
 * Shows the page at the "url" extra under the "title" extra.
 */
public class WebActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private WebView webView;

    /**
     * Silences the lint warning that setJavaScriptEnabled raises.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must precede setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_web);

        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });
        titleView = findViewById(R.id.title_name);

        webView = findViewById(R.id.web_content);
        // Scripted pages and their DOM storage both need these settings to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());

        // Creation reads the starting intent; later intents arrive through onNewIntent.
        showPage(getIntent());
    }

    private void showPage(Intent intent) {
        // A null intent does nothing, leaving the title and page as they were.
        if (intent == null) {
            return;
        }
        String title = intent.getStringExtra("title");
        // An empty title keeps whatever text was set before, from the layout or an earlier page.
        if (DateUtils.isNotEmpty(title)) {
            titleView.setText(title);
        }
        String url = intent.getStringExtra("url");
        // An empty url loads nothing; on first creation this leaves the view blank.
        if (DateUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Example: opened with url A, then reached again with url B, the same view loads B, and
        // back can return to A through its history.
        showPage(intent);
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
        // The WebView holds native resources, so it is destroyed together with the screen.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and closes the screen only at its first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Other keys, and back at the first page, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        showPrivacyDialog();
    }
}
