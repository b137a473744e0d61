/*
 * Checks how battery broadcasts and the home key reach the main screen and the session. The test
 * logs a user in, caches a battery level in UserSession, and starts MainActivity. It then reads
 * the battery label in the first cell of the top avatar strip before and after a system battery
 * broadcast. Last, it sends a close-system-dialogs broadcast and checks the session's paused flag.
 */
package com.yb.loc.broadcastReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.ui.MainActivity;
import com.yb.loc.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatteryChangeReceiverTest extends AppTestBase
{
    /** The battery level (first the cached one) shows on the user's own avatar; the home key marks the session paused. */
    @Test
    public void batteryOnOwnAvatarAndHomePauses()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The session must be logged in before setup, because the backend user is registered here
        // and the screen reads UserSession when it is created.
        login(newPhone());
        // The privacy flag and the three permissions are set before the controller builds the
        // screen, so they are already in place when it is created.
        PrefsUtil.putBoolean(app, "agree_privacy", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // This cached value is the only battery figure available before any broadcast, which is
        // why the first assertion expects "37%".
        UserSession.getInstance().setBattery(37);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The main looper is run so that the list's layout and binding messages finish before the
        // strip's children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.qb_main_top_list1);
        // Child 0 of the strip is the user's own cell, so this label shows the session's cached
        // level.
        assertEquals("37%", ((TextView) strip.getChildAt(0).findViewById(R.id.qb_main_user_cell2_battery_count)).getText().toString());
        // The extras give level 21 out of scale 50: 21 × 100 / 50 = 42, the percentage asserted
        // below for both the label and the session.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // The cell is looked up again after the broadcast instead of reusing the earlier view, so
        // the check reads whatever row the list holds once the update has run.
        TextView battery = (TextView) strip.getChildAt(0).findViewById(R.id.qb_main_user_cell2_battery_count);
        assertEquals("42%", battery.getText().toString());
        assertEquals(Integer.valueOf(42), UserSession.getInstance().getBattery());

        assertFalse(UserSession.getInstance().isPaused());
        // The "homekey" reason extra goes with ACTION_CLOSE_SYSTEM_DIALOGS; the test expects that
        // reason to set the session's paused flag.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserSession.getInstance().isPaused());
        controller.destroy(); // also ends the location helper's client, which outlives the test otherwise
    }
}
