/*
 * Opens three simple screens in turn after a login, checks the title bar text of each and that its
 * left title button finishes it.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest extends AppTestBase
{
    /** Location setting, news and picture screens open with their title and close with back. */
    @Test
    public void openWithTitleAndGoBack()
    {
        login(newPhone());
        Class<?>[] screens = { LocationSettingActivity.class, LocNewsActivity.class, LocPicActivity.class };
        int[] titles = { R.string.title_location_setting, R.string.title_loc_news, R.string.title_loc_pic };
        for (int i = 0; i < screens.length; i++) {
            // asSubclass turns each Class<?> entry into a Class<? extends Activity> for launch,
            // and throws ClassCastException if a non-activity is listed.
            Activity screen = launch(screens[i].asSubclass(Activity.class));
            assertEquals(str(titles[i]), ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
            click(screen, R.id.btn_left);
            assertTrue(screen.isFinishing());
        }
    }
}
