package com.yb.loc.util;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * Loads Pangle ads: the splash ad of SplashActivity and MainActivity, and the reward video of the
 * free-use offer.
 */
public class AdManager {
	private static final String TAG = "AdManager";
	private static final String SPLASH_CODE_ID = "yb_splash";
	private static final String REWARD_CODE_ID = "yb_reward_video";
	/** How long a splash ad may take before the listener's onTimeout. */
	private static final int SPLASH_TIMEOUT_MS = 3000;

	private static AdManager instance;

	public static synchronized AdManager getInstance() {
		if (null == instance) {
			instance = new AdManager();
		}
		return instance;
	}

	private AdManager() {
	}

	/**
	 * The answer (ad, error or timeout) reaches listener on the main thread.
	 */
	public void loadSplashAd(Activity activity, TTAdNative.SplashAdListener listener) {
		AdSlot slot = new AdSlot.Builder().setCodeId(SPLASH_CODE_ID).build();
		TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, listener, SPLASH_TIMEOUT_MS);
	}

	/**
	 * Loads a reward video granting amount of rewardName and plays it. showOnLoad plays it as soon
	 * as it has loaded; otherwise it plays once fully cached. When no video comes the user is not
	 * told.
	 */
	public void loadRewardVideo(final Activity activity, String rewardName, int amount, final boolean showOnLoad) {
		AdSlot slot = new AdSlot.Builder().setCodeId(REWARD_CODE_ID).setRewardName(rewardName).setRewardAmount(amount).build();
		TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
			private TTRewardVideoAd loaded;

			@Override
			public void onError(int code, String message) {
				Log.w(TAG, "no reward video: " + code + " " + message);
			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				if (showOnLoad) {
					show(activity, ad);
				} else {
					loaded = ad;
				}
			}

			@Override
			public void onRewardVideoCached() {
				if (null != loaded) {
					show(activity, loaded);
					loaded = null;
				}
			}
		});
	}

	private static void show(Activity activity, TTRewardVideoAd ad) {
		if (!activity.isFinishing()) {
			ad.showRewardVideoAd(activity);
		}
	}
}
