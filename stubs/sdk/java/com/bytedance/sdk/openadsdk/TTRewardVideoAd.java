// Stand-in for the Pangle ad SDK's TTRewardVideoAd: a loaded reward video (never made by this stand-in).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTRewardVideoAd {
    void showRewardVideoAd(Activity activity);
}
