package com.yb.loc.ui;

import android.app.Activity;
import android.content.Intent;

import com.yb.loc.data.UserSession;
import com.yb.loc.util.PrefsUtil;

/**
 * Base of the app's screens. It only adds the privacy lock that subclasses run from onResume
 * (showPrivacyDialog). Every lifecycle method is left to the subclasses, which override it and
 * call super.
 */
public class YBActivity extends Activity {

    /**
     * The privacy lock. With the "pvc" pref on (set in PrivacyActivity) and the session paused
     * (MainActivity sets that on home and back), the screen hands over to SplashActivity, whose
     * long press clears the pause. NEW_TASK with CLEAR_TASK drops every screen of the task, so
     * nothing behind the lock is shown and back from the splash leaves the app; after the unlock
     * the splash opens MainActivity as the only screen.
     */
    protected void showPrivacyDialog() {
        if (PrefsUtil.getBoolean(this, "pvc") && UserSession.getInstance().isPaused()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
