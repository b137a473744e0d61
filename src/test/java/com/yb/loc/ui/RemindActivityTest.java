package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest extends AppTestBase
{
    /** Posts one backend call as the app does (form fields in key, value order); returns the reply body. */
    public static String api(String method, String... keyValues) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        URL url = new URL(str(R.string.api_base_url) + "/api/" + method);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Job 13: a VIP user sees the reminders from getAppointmentList, and the add button opens AddRemindActivity. */
    @Test
    public void vipSeesReminders() throws Exception
    {
        String uid = login(newPhone());
        UserSession.getInstance().setVip(1);
        String friend = newPhone();
        api("makeAppointment", "uid", uid, "phone", friend, "name", "家", "lat", "31.2304", "lng", "121.4737",
                "address", "上海市人民广场", "arrive", "1", "leave", "0");

        RemindActivity remind = launch(RemindActivity.class);
        RecyclerView list = (RecyclerView) remind.findViewById(R.id.recycleview_remind);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(friend, text(row, R.id.tv_username_appoint));
        assertEquals("家-" + str(R.string.text_arrive), text(row, R.id.tv_name_appoint));
        assertEquals(str(R.string.text_location) + "上海市人民广场", text(row, R.id.tv_show_address_appoint));
        assertEquals(View.GONE, remind.findViewById(R.id.layout_empty).getVisibility());

        click(remind, R.id.layout_add_action);
        assertEquals(AddRemindActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 13: without VIP the screen stays empty and offers the unlock popup, whose button opens BuyActivity. */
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

        click(remind, R.id.layout_add_action);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(popup, again);
        again.findViewById(R.id.qb_unlock_pop_button_cancel).performClick();
        assertFalse(again.isShowing());
        assertNull(nextStarted());
    }

    /** The text of a TextView, or of the one with that id under view (id 0: view itself). */
    public static String text(View view, int id)
    {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    public static String text(Activity activity, int id)
    {
        return text(activity.findViewById(id), 0);
    }
}
