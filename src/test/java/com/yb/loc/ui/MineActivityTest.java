/*
 * Checks, under Robolectric and the shared test base, that the profile screen of a newly logged-in
 * user shows that user's phone number and the non-VIP label, and that each profile row starts its
 * matching screen.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest extends AppTestBase
{
    /** The user's phone, and rows opening buy, contacts, customer service, settings and location setting. */
    @Test
    public void rowsOpenTheirScreens()
    {
        String phone = newPhone();
        login(phone);
        MineActivity mine = launch(MineActivity.class);
        assertEquals(phone, ((TextView) mine.findViewById(R.id.tv_mine_phone)).getText().toString());
        assertEquals(str(R.string.text_mine_not_vip), ((TextView) mine.findViewById(R.id.tv_mine_vip)).getText().toString());
        // Rows and screens are paired by index, so a row added to one array needs its screen at
        // the same position in the other. The loop expects exactly one started intent per click,
        // taken in click order.
        int[] rows = { R.id.rl_mine_buy, R.id.rl_mine_contact, R.id.rl_mine_service, R.id.rl_mine_setting,
                R.id.rl_mine_location_setting };
        Class<?>[] screens = { BuyActivity.class, ContactActivity.class, ServiceActivity.class, SettingActivity.class,
                LocationSettingActivity.class };
        for (int i = 0; i < rows.length; i++) {
            click(mine, rows[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }
}
