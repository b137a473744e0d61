package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.model.AvatarInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.StreetGeocoder.class)
public class AddRemindActivityTest extends AppTestBase
{
    /**
     * Job 14: each empty field stops with its toast; the followed phone comes from AttentionActivity, the point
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

        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.please_select_attent), lastToast());
        click(add, R.id.view_friend_name);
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
        waitFor(() -> text(select, R.id.tv_address_appoint).equals(street(31.2304)));
        click(select, R.id.tv_submit_appoint);
        shadow.receiveResult(pickPoint, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(street(31.2304), text(add, R.id.tv_friend_address));

        click(add, R.id.layout_leave);
        assertFalse(add.findViewById(R.id.img_leave).isSelected());
        click(add, R.id.ll_save_appoint);
        assertEquals(str(R.string.text_saving), lastToast());
        waitFor(add::isFinishing);
        JSONObject reminder = api("getAppointmentList", "uid", uid).getJSONArray("result").getJSONObject(0);
        assertEquals(friend, reminder.getString("phone"));
        assertEquals("公司", reminder.getString("name"));
        assertEquals(31.2304, reminder.getDouble("lat"), 1e-6);
        assertEquals(street(31.2304), reminder.getString("locaddr"));
        assertEquals(1, reminder.getInt("arrive"));
        assertEquals(0, reminder.getInt("leave"));
    }
}
