/*
 * Drives the privacy lock from start to finish. The privacy switch stores the lock flag, and when
 * MainActivity is left with back and then brought back, the app is sent to SplashActivity in a
 * fresh task. A long press on the splash's privacy view unlocks the app and opens MainActivity.
 * The first unlock is preceded by a tip dialog, and its confirmation is remembered in a
 * preference. unlock holds the checks that both splash paths share.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest extends AppTestBase
{
    /** Lock on, back from the map locks the app; the splash's long press (after a tip the first time) unlocks. */
    @Test
    public void lockAfterBackAndUnlockByLongPress()
    {
        Application app = RuntimeEnvironment.getApplication();
        login(newPhone());
        PrefsUtil.putBoolean(app, "guide", true);
        PrivacyActivity privacy = launch(PrivacyActivity.class);
        click(privacy, R.id.sw_privacy_lock);
        assertTrue(PrefsUtil.getBoolean(app, "pvc"));
        assertEquals(str(R.string.text_privacy_lock_on), ((TextView) privacy.findViewById(R.id.tv_privacy_state)).getText().toString());

        // Back is dispatched first, and the activity then goes through the full pause, stop,
        // restart and resume cycle. The lock is expected on that return: MainActivity finishes,
        // and SplashActivity is started with NEW_TASK|CLEAR_TASK, which replaces the back stack.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.pause().stop().restart().start().resume();
        assertTrue(main.get().isFinishing());
        Intent lock = nextStarted();
        assertEquals(SplashActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, lock.getFlags());

        SplashActivity splash = launch(SplashActivity.class, lock);
        // The tip appears asynchronously, so the test polls for it. Idling the main looper after
        // the positive click runs the work that click posted before the long press.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.tips_unlock_privacy), shadowOf(tip).getMessage().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unlock(splash);
        assertTrue(PrefsUtil.getBoolean(app, "pvct"));

        // A second splash is launched without the lock intent, with the session marked paused.
        // assertSame shows that no new alert followed the first tip, because the remembered flag
        // skips it.
        UserSession.getInstance().setPaused(true);
        SplashActivity again = launch(SplashActivity.class);
        View area = again.findViewById(R.id.view_privacy);
        waitFor(() -> area.hasOnLongClickListeners());
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
        unlock(again);
    }

    private static void unlock(SplashActivity splash)
    {
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.view_privacy).performLongClick();
        assertEquals(str(R.string.enter_ing), lastToast());
        assertFalse(UserSession.getInstance().isPaused());
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
