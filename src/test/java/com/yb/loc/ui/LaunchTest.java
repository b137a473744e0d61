package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase
{
    /** The launcher fades in, shows the version, loads the ad config, finds no ad and opens the guide on a first run. */
    @Test
    public void firstRunOpensWelcome()
    {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.yb.loc");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        server.set("check_due", 1); // the config then lets the splash ask the ad stand-in, which has no ad
        SplashActivity splash = launch(SplashActivity.class);
        TextView version = (TextView) splash.findViewById(R.id.tv_privacy_ver);
        assertEquals(str(R.string.text_version) + "1.0.0", version.getText().toString());
        waitFor(() -> splash.isFinishing());
        assertTrue(UserSession.getInstance().isTtadReady());
        assertEquals(View.GONE, splash.findViewById(R.id.yb_openad_layout).getVisibility());
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A later run skips the guide, and a logged-in user stays logged in across a restart. */
    @Test
    public void laterRunOpensMain()
    {
        String uid = login(newPhone());
        UserSession.init(RuntimeEnvironment.getApplication()); // the process starts again
        assertEquals(uid, UserSession.getInstance().getUserId());
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "guide", true);
        SplashActivity splash = launch(SplashActivity.class);
        waitFor(() -> splash.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        launch(MainActivity.class, main);
        settle();
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            assertNotEquals(new ComponentName(splash, LoginActivity.class), next.getComponent());
        }
    }
}
