/*
 * A Robolectric test of MainActivity's first run for a logged-in user: the privacy agreement
 * dialog comes back after each restart until it is confirmed, and confirming stores the
 * agree_privacy preference. After that, with notifications disabled, a push tip leads to the app's
 * notification settings and shows again on resume.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFirstRunTest extends AppTestBase
{
    /** The agreement dialog returns until agreed; then, with notifications off, the push tip leads to their settings. */
    @Test
    public void agreementUntilAgreedThenPushTip()
    {
        Application app = RuntimeEnvironment.getApplication();
        login(newPhone());
        // Turning notifications off is what makes the push tip follow the agreement.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.tv_add_friend_button_cancel).performClick();
        assertFalse(agreement.isShowing());
        // A full stop and restart runs the start-up checks again, so the cancelled agreement is
        // shown once more.
        main.pause().stop().restart().start().resume();
        agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.tv_add_friend_button_confirm).performClick();
        assertTrue(PrefsUtil.getBoolean(app, "agree_privacy"));
        assertFalse(agreement.isShowing());

        Dialog push = ShadowDialog.getLatestDialog();
        assertTrue(push.isShowing());
        assertEquals(str(R.string.tips_open_push), ((TextView) push.findViewById(R.id.custom_dlg_message)).getText().toString());
        push.findViewById(R.id.custom_dlg_positive).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.yb.loc", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Coming back from settings with notifications still off shows a new push tip; the lack of
        // the agreement's confirm button proves the new dialog is not the agreement.
        main.pause().resume();
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(push, next);
        assertNull(next.findViewById(R.id.tv_add_friend_button_confirm));
        assertNotNull(next.findViewById(R.id.custom_dlg_message));
    }
}
