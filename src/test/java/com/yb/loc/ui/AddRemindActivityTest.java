/*
 * Tests the reminder flow from AddRemindActivity through its two pickers to the backend. Each
 * picker screen is launched separately with the intent the add screen started for a result, and
 * its result code and intent are then handed back with receiveResult. The class-level geocoder
 * shadow makes an address depend only on latitude, so an expected address is computed with street.
 * The second test swaps in HeldGeocoder to delay one reverse geocode, then stops the backend to
 * see a failed save.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.AppConstants;
import com.yb.loc.data.UserSession;
import com.yb.loc.model.AvatarInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.StreetGeocoder.class)
public class AddRemindActivityTest extends AppTestBase
{
    /**
     * Each empty field stops with its toast; the followed phone comes from AttentionActivity, the point
     * from SelectPointActivity's reverse geocode; leave is switched off; makeAppointment stores the reminder.
     */
    @Test
    public void addsReminder() throws Exception
    {
        String uid = login(newPhone());
        String friend = newPhone();
        AvatarInfo followed = new AvatarInfo();
        followed.setPhone(friend);
        followed.setName(friend);
        UserSession.getInstance().addLocation(followed); // as the main screen adds followed phones
        AddRemindActivity add = launch(AddRemindActivity.class);
        ShadowActivity shadow = shadowOf(add);

        // With every field empty, the first check to fail is the followed phone, so its toast
        // comes first; the name and address toasts follow as each field is filled in.
        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.please_select_attent), lastToast());
        click(add, R.id.view_friend_name);
        // The picker is not started automatically under Robolectric, so the test launches it with
        // the captured intent and later delivers its result by hand.
        Intent pickPhone = shadow.getNextStartedActivityForResult().intent;
        AttentionActivity attention = launch(AttentionActivity.class, pickPhone);
        RecyclerView phones = (RecyclerView) attention.findViewById(R.id.recycler_view_attention_list);
        assertEquals(friend, text(phones.getChildAt(0), R.id.tv_attention_user_name));
        phones.getChildAt(0).findViewById(R.id.ll_attention_user).performClick();
        click(attention, R.id.tv_attention_confirm_select);
        shadow.receiveResult(pickPhone, shadowOf(attention).getResultCode(), shadowOf(attention).getResultIntent());
        assertEquals(friend, text(add, R.id.tv_friend_name));

        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.please_input_appoint_name), lastToast());
        ((EditText) add.findViewById(R.id.edt_note_appoint)).setText("公司");
        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.please_select_address), lastToast());

        click(add, R.id.view_friend_address);
        Intent pickPoint = shadow.getNextStartedActivityForResult().intent;
        SelectPointActivity select = launch(SelectPointActivity.class, pickPoint);
        TextureMapView map = (TextureMapView) select.findViewById(R.id.loc_map_appoint);
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition( // the user drags the map
                new CameraPosition(new LatLng(31.2304, 121.4737), 15, 0, 0)));
        // Reverse geocoding runs off the main thread, so the test waits until the address shows.
        // street(31.2304) formats the latitude to four decimals inside the street text, the same
        // string the shadow returns for this point.
        waitFor(() -> text(select, R.id.tv_address_appoint).equals(street(31.2304)));
        click(select, R.id.tv_submit_appoint);
        shadow.receiveResult(pickPoint, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(street(31.2304), text(add, R.id.tv_friend_address));

        // Leave starts switched on; one tap turns it off, which is why the stored reminder has
        // leave 0 and arrive 1.
        click(add, R.id.layout_leave);
        assertFalse(add.findViewById(R.id.img_leave).isSelected());
        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.text_saving), lastToast());
        waitFor(add::isFinishing);
        // The user had no reminders before, so index 0 is the one just saved; the latitude is
        // compared within 1e-6 because it arrives as a parsed double.
        JSONObject reminder = api("getAppointmentList", "uid", uid).getJSONArray("result").getJSONObject(0);
        assertEquals(friend, reminder.getString("phone"));
        assertEquals("公司", reminder.getString("name"));
        assertEquals(31.2304, reminder.getDouble("lat"), 1e-6);
        assertEquals(street(31.2304), reminder.getString("locaddr"));
        assertEquals(1, reminder.getInt("arrive"));
        assertEquals(0, reminder.getInt("leave"));
    }

    /** StreetGeocoder's answers, but the one for latitude HELD waits until the test releases it. */
    @Implements(Geocoder.class)
    public static class HeldGeocoder extends StreetGeocoder
    {
        /**
         * Compared with == to the latitude the camera passes; pan is given this same constant, so
         * the comparison matches exactly.
         */
        static final double HELD = 31.1;
        /**
         * Static because Robolectric creates the shadow itself; each test must assign a new latch
         * before the geocoder is used.
         */
        static CountDownLatch release;

        @Override
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max)
        {
            if (lat == HELD) {
                try {
                    // The wait is capped at 8 seconds, so a latch that is never released delays
                    // the answer instead of hanging the test; after the wait the held call returns
                    // the usual street.
                    release.await(8, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the caller's thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            return super.getFromLocation(lat, lng, max);
        }
    }

    private static void pan(TextureMapView map, double lat)
    {
        // Only the latitude changes between pans; the longitude, zoom 15 and zero tilt and bearing
        // are fixed, so each pan's address depends only on the latitude.
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, 121.4737), 15, 0, 0)));
    }

    /** Two quick pans: the first one's late address is dropped, so the point and address agree; a save that fails says so. */
    @Test
    @Config(shadows = HeldGeocoder.class)
    public void latePanAnswerDroppedAndSaveFailureShown()
    {
        login(newPhone());
        HeldGeocoder.release = new CountDownLatch(1);
        AddRemindActivity add = launch(AddRemindActivity.class);
        ShadowActivity shadow = shadowOf(add);
        click(add, R.id.view_friend_name);
        // The friend pick is injected directly with the picker's result code and "phoneS" extra,
        // skipping AttentionActivity, because this test is about the point picker.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, AppConstants.resultCodeFriend,
                new Intent().putExtra("phoneS", newPhone()));
        ((EditText) add.findViewById(R.id.edt_note_appoint)).setText("公司");

        click(add, R.id.view_friend_address);
        Intent pickPoint = shadow.getNextStartedActivityForResult().intent;
        SelectPointActivity select = launch(SelectPointActivity.class, pickPoint);
        TextureMapView map = (TextureMapView) select.findViewById(R.id.loc_map_appoint);
        // The geocode for this pan blocks on the latch; settle lets that request start before the
        // second pan.
        pan(map, HeldGeocoder.HELD);
        settle();
        pan(map, 31.2304);
        waitFor(() -> text(select, R.id.tv_address_appoint).equals(street(31.2304)));
        // The held answer for 31.1 is released only after the 31.2304 address is showing, so it
        // arrives late; settle gives it time to overwrite the address if it were not dropped.
        HeldGeocoder.release.countDown();
        settle();
        click(select, R.id.tv_submit_appoint);
        Intent picked = shadowOf(select).getResultIntent();
        // Both the point and the address in the result must be from the second pan; a late answer
        // that was not dropped would leave the 31.1 street next to the 31.2304 point.
        assertEquals(31.2304, picked.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(street(31.2304), picked.getStringExtra("address"));

        shadow.receiveResult(pickPoint, shadowOf(select).getResultCode(), picked);
        // With the backend stopped the save request fails, which should show the failure toast and
        // keep the screen open so the user can retry.
        server.stop();
        click(add, R.id.ll_save_appoint);
        waitFor(() -> str(R.string.tips_request_failed).equals(lastToast()));
        assertFalse(add.isFinishing());
    }
}
