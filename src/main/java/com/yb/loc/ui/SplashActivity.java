/*
 * Runs the launch sequence. After a fullscreen, titleless layout fades in, it stores the WebView
 * user agent in UserSession and then tries to show a splash ad before letting the user in.
 * loadAdConfig fetches the ad configuration first when UserSession is not ready. showSplashAd
 * either goes straight to checkPrivacy or loads the ad and goes on to checkPrivacy when it fails,
 * times out, is skipped or runs out. checkPrivacy reads the pvc and pvct preferences to decide
 * whether entry needs a long press on the privacy area. enterNextScreen then opens MainActivity or
 * WelcomeActivity from the guide preference and finishes the splash.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.AdManager;
import com.yb.loc.util.AppStateUtil;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.util.PrefsUtil;

import org.xutils.common.Callback;

public class SplashActivity extends Activity
{
    private RelativeLayout rootLayout;
    private LinearLayout privacyLayout;
    private TextView privacyVersionView;
    /**
     * Bound only inside showSplashAd, so it stays null when the ad path is skipped; onSplashAdLoad
     * checks for that.
     */
    private FrameLayout adContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
		// The title feature and fullscreen flag are applied before setContentView, as the feature
		// request must precede content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.yb_splash);
		initViews();
	}

	/**
	 * Entry to the ad flow. Configuration is loaded only when UserSession does not already report
	 * the ad SDK ready.
	 */
	private void loadAdConfig()
    {
        if (UserSession.getInstance().isTtadReady()) {
            // has config
            showSplashAd();
        }
        else {
            // load config then show ad
            UserSession.getInstance().loadConfig(new RequestCallback() {
                @Override
                public void onSuccess(String data) {

                }
                @Override
                public void onError(Throwable error, boolean isOnCallback) {

                }
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }
                @Override
                public void onFinished() {
                    // Continuing from onFinished rather than onSuccess means a failed config load
                    // still moves on. showSplashAd re-checks isTtadReady and falls through to
                    // checkPrivacy.
                    showSplashAd();
                }
            });
        }
    }

    private void showSplashAd()
    {
        // check and due
        if (!UserSession.getInstance().isTtadReady() || !UserSession.getInstance().isSplashEnabled()
                ||!UserSession.getInstance().isCheckDue()) {
            checkPrivacy();
            return;
        }

        adContainer = findViewById(R.id.yb_openad_layout);
        // Kept hidden until an ad actually arrives, so a failed or slow load never shows an empty
        // container.
        adContainer.setVisibility(View.GONE);
        // load ad
        AdManager.getInstance().loadSplashAd(SplashActivity.this, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String msg) {
                // Load errors and timeouts both continue the launch, so the user is never stuck on
                // the splash waiting for an ad.
                checkPrivacy();
            }

            @Override
            public void onTimeout() {
                checkPrivacy();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                if (adContainer != null) {
                    // show ad
                    adContainer.setVisibility(View.VISIBLE);
                    // Clearing first ensures only the newly loaded splash view is in the
                    // container.
                    adContainer.removeAllViews();
                    adContainer.addView(ttSplashAd.getSplashView());
                    // set listener
                    ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            // do event
                            MobclickAgent.onEvent(SplashActivity.this, "ttsplash");
                        }

                        @Override
                        public void onAdSkip() {
                            // Skipping and the ad's own countdown ending both hide the container
                            // and continue through the same privacy check.
                            adContainer.setVisibility(View.GONE);
                            checkPrivacy();
                        }

                        @Override
                        public void onAdTimeOver() {
                            adContainer.setVisibility(View.GONE);
                            checkPrivacy();
                        }
                    });
                }
            }
        });
    }

    /**
	 * Init all views
	 */
	private void initViews()
	{
        try {
            // A throwaway WebView supplies the platform user agent string. WebView creation can
            // throw on some devices, so failure is swallowed and the session's user agent is
            // simply left unset.
            String userAgent = new WebView(this).getSettings().getUserAgentString();
            UserSession.getInstance().setUserAgent(userAgent);
        }catch (Exception e){
        }

        rootLayout = findViewById(R.id.splash_root);
        // The root fades in from 30% to full opacity over 800 ms.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(800);
        rootLayout.startAnimation(animation);

		privacyLayout = findViewById(R.id.view_privacy);
		privacyVersionView = findViewById(R.id.tv_privacy_ver);
		// The version line is the text_version label with the version name appended directly after
		// it.
		privacyVersionView.setText(getString(R.string.text_version) + AppStateUtil.getVersionName(this));

		// load config for tt-ad
        loadAdConfig();
	}

    private void checkPrivacy() {
        // Three cases. If pvc is false, entry is immediate. If pvc is true and pvct is false, a
        // dialog is shown first, and its click arms a long press on the privacy area. If both are
        // true, the long press is armed straight away. In both locked cases the user enters only
        // by long-pressing.
        if (PrefsUtil.getBoolean(SplashActivity.this, "pvc")) {
            if (!PrefsUtil.getBoolean(SplashActivity.this, "pvct")) {
                DialogUtils.showAlertDialogWithClick(SplashActivity.this, getString(R.string.tips_unlock_privacy), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        privacyLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                DialogUtils.showToastAndHideLoading(SplashActivity.this, getString(R.string.enter_ing));
                                // Setting pvct means the next launch skips the dialog and goes
                                // straight to the long-press case.
                                PrefsUtil.putBoolean(SplashActivity.this, "pvct", true);
                                // The session's paused flag is cleared before leaving the splash,
                                // on both long-press paths.
                                UserSession.getInstance().setPaused(false);
                                // go next
                                enterNextScreen();
                                // Returning true consumes the long press so no ordinary click also
                                // fires.
                                return true;
                            }
                        });
                    }
                });
            } else {
                privacyLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DialogUtils.showToastAndHideLoading(SplashActivity.this, getString(R.string.enter_ing));
                        UserSession.getInstance().setPaused(false);
                        // go next
                        enterNextScreen();
                        return true;
                    }
                });
            }
        } else {
            // go next
            enterNextScreen();
        }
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
		// Keeps getIntent returning the newest intent for readIntent in onResume.
		setIntent(intent);
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

    private void enterNextScreen()
    {
        // A true guide preference sends the user to MainActivity; otherwise, including when the
        // key was never set, WelcomeActivity opens.
        if(PrefsUtil.getBoolean(SplashActivity.this, "guide")){
            Intent intent = new Intent( SplashActivity.this, MainActivity.class);
            startActivity(intent);
        }else {
            Intent intent=new Intent(SplashActivity.this,WelcomeActivity.class);
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // replay the launch sequence.
        finish();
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

		// Unlike the YBActivity screens, resume here only re-reads the intent and shows no privacy
		// dialog.
		readIntent();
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
