/*
 * Covers both states of the reminder screen. For a VIP, an appointment created on the backend
 * through makeAppointment appears as the only row, and the add button starts AddRemindActivity.
 * For a non-VIP, the empty layout shows along with an unlock popup: its unlock button starts
 * BuyActivity and closes the popup, and its cancel button only closes it.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest extends AppTestBase
{
    /** A VIP user sees the reminders from getAppointmentList, and the add button opens AddRemindActivity. */
    @Test
    public void vipSeesReminders() throws Exception
    {
        String uid = login(newPhone());
        UserSession.getInstance().setVip(1);
        String friend = newPhone();
        // With arrive "1" and leave "0", the row title is expected to be the name, a dash and the
        // arrive text, and the address line is the location label followed by the address.
        api("makeAppointment", "uid", uid, "phone", friend, "name", "家", "lat", "31.2304", "lng", "121.4737",
                "address", "上海市人民广场", "arrive", "1", "leave", "0");

        RemindActivity remind = launch(RemindActivity.class);
        RecyclerView list = (RecyclerView) remind.findViewById(R.id.recycleview_remind);
        // The list fills asynchronously. Waiting for exactly one visible child also confirms that
        // no other reminder for this user comes back from the backend.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(friend, text(row, R.id.tv_username_appoint));
        assertEquals("家-" + str(R.string.text_arrive), text(row, R.id.tv_name_appoint));
        assertEquals(str(R.string.text_location) + "上海市人民广场", text(row, R.id.tv_show_address_appoint));
        assertEquals(View.GONE, remind.findViewById(R.id.layout_empty).getVisibility());

        click(remind, R.id.layout_add_action);
        assertEquals(AddRemindActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Without VIP the screen stays empty and offers the unlock popup, whose button opens BuyActivity. */
    @Test
    public void nonVipGetsUnlockPopup()
    {
        login(newPhone());
        RemindActivity remind = launch(RemindActivity.class);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(str(R.string.text_unlock_arrive_leave), text(popup.findViewById(R.id.qb_unlock_pop_msg), 0));
        assertEquals(View.VISIBLE, remind.findViewById(R.id.layout_empty).getVisibility());
        popup.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(popup.isShowing());

        // Clicking add again must build a new popup rather than reuse the dismissed one.
        // Cancelling that popup starts nothing, so nextStarted is null.
        click(remind, R.id.layout_add_action);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(popup, again);
        again.findViewById(R.id.qb_unlock_pop_button_cancel).performClick();
        assertFalse(again.isShowing());
        assertNull(nextStarted());
    }
}
