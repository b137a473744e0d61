/*
 * Checks the tools menu in BlackActivity: its title, and that each of its seven buttons starts the
 * expected screen. Buttons and screens are two parallel arrays matched by index. For the course
 * button, the test also checks the title and URL extras passed to WebActivity.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest extends AppTestBase
{
    /** Each button of the tools menu opens its screen; the course opens its web page. */
    @Test
    public void eachButtonOpensItsScreen()
    {
        login(newPhone());
        BlackActivity black = launch(BlackActivity.class);
        assertEquals(str(R.string.title_black_loc), ((TextView) black.findViewById(R.id.title_name)).getText().toString());
        // Each position pairs with the same position in screens, so a button added here needs its
        // screen added at the same index.
        int[] buttons = { R.id.iv_loc_mob, R.id.iv_loc_red, R.id.iv_loc_news, R.id.iv_loc_pic, R.id.iv_loc_course,
                R.id.iv_loc_location, R.id.iv_loc_privacy };
        Class<?>[] screens = { AddFriendActivity.class, LocRedActivity.class, LocNewsActivity.class, LocPicActivity.class,
                WebActivity.class, RemindActivity.class, PrivacyActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            click(black, buttons[i]);
            // nextStarted removes the intent from the queue it returns, so each pass reads the
            // intent started by its own click.
            Intent started = nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == WebActivity.class) {
                assertEquals(str(R.string.text_loc_course), started.getStringExtra("title"));
                // The course URL is the API base URL plus "/page/course", so it follows
                // R.string.api_base_url.
                assertEquals(str(R.string.api_base_url) + "/page/course", started.getStringExtra("url"));
            }
        }
        // None of the buttons closes the menu; it stays open after all seven launches.
        assertFalse(black.isFinishing());
    }
}
