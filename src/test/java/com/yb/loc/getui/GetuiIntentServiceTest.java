/*
 * Follows the push client id from the main screen to the backend. The test launches MainActivity
 * with a logged-in user and the needed permissions, then takes the intent the screen used to start
 * GetuiIntentService. It runs that service by hand with that same intent and polls the backend
 * until the user's stored "cid" equals the client id the intent carried.
 */
package com.yb.loc.getui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.yb.loc.AppTestBase;
import com.yb.loc.ui.MainActivity;
import com.yb.loc.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GetuiIntentServiceTest extends AppTestBase
{
    /** The main screen registers push; the client id the push service hands over reaches the backend. */
    @Test
    public void clientIdReachesBackend()
    {
        Application app = RuntimeEnvironment.getApplication();
        String uid = login(newPhone());
        PrefsUtil.putBoolean(app, "agree_privacy", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start;
        // The queue of started services can hold others ahead of the push service, so the loop
        // takes them one at a time until it reaches GetuiIntentService; if the queue runs out
        // first, the assert fails with its message.
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull("GetuiIntentService was not started", start);
        } while (!GetuiIntentService.class.getName().equals(start.getComponent().getClassName()));
        String cid = start.getStringExtra(PushManager.EXTRA_CLIENT_ID);
        assertNotNull(cid);

        // Robolectric does not run a started service by itself, so the test creates it and calls
        // startCommand with flags 0 and start id 1, passing the intent that was captured.
        Robolectric.buildService(GetuiIntentService.class, start).create().startCommand(0, 1);
        // The backend gets the id from a network thread, so the check keeps polling through
        // waitFor; cid.equals also copes with a reply that has no "cid" yet.
        waitFor(() -> cid.equals(server.userInfo(uid).get("cid")));
        controller.destroy(); // also ends the location helper's client, which outlives the test otherwise
    }
}
