/*
 * Checks that the welcome screen's enter button finishes it and starts MainActivity, and that a
 * splash launched afterwards also ends by starting MainActivity. The second check depends on the
 * enter click having been recorded first.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTestBase
{
    /** Entering from the guide opens the map, and the next launch goes past the guide. */
    @Test
    public void enterOpensMainAndNextLaunchSkipsGuide()
    {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        click(welcome, R.id.btn_welcome_enter);
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        SplashActivity splash = launch(SplashActivity.class);
        waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
