/*
 * Robolectric tests of MainActivity under AppTestBase's StreetGeocoder shadow: the user's own
 * position on the AMap view, the strip of followed phones, incoming follow requests, permission
 * answers and background fixes from MiniService. ready() prepares a logged-in user who has agreed
 * to the privacy terms, holds the three permissions and has a simulated GPS fix; it runs before
 * the activity is launched so the start-up path finds all of this in place. Followed phones are
 * set up on the test server through api calls and follow(). The tests then read the strip's
 * RecyclerView cells, the map's markers and the fixes stored on the server, polling with waitFor
 * where updates arrive asynchronously.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.service.MiniService;
import com.yb.loc.util.PrefsUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.StreetGeocoder.class)
public class MainActivityTest extends AppTestBase
{
    /**
     * The application context shared by the helpers for preferences, permissions and system
     * services.
     */
    protected Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by ready() or permissionResults; incomingFollowRequestAccepted uses it as the phone
     * being followed.
     */
    protected String phone;

    /** A logged-in user past the agreement, with the three permissions and a GPS fix; returns the uid. */
    protected String ready(double lat, double lng)
    {
        phone = newPhone();
        String uid = login(phone);
        // Marks the privacy agreement as accepted, so the agreement dialog does not stand in front
        // of the map.
        PrefsUtil.putBoolean(app, "agree_privacy", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Simulated before launch, so a position is already available when the activity asks for
        // one.
        fix(lat, lng);
        return uid;
    }

    protected void fix(double lat, double lng)
    {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the shadow to hand the simulated location to
        // listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current time, as a real fix would.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** fromUid follows the phone; the phone's owner (ownerUid) accepts when accept is set. */
    protected static void follow(String fromUid, String phone, String ownerUid, boolean accept) throws Exception
    {
        // Accepting takes two calls: the owner's account list gives the accid of the pending
        // request, and attachAccount with status 1 approves it. With accept false ownerUid is not
        // used, so callers pass null.
        api("attend", "uid", fromUid, "phone", phone);
        if (accept) {
            int accid = api("getAccountList", "uid", ownerUid).getInt("accid");
            api("attachAccount", "uid", ownerUid, "accid", String.valueOf(accid), "status", "1");
        }
    }

    protected static AMap map(MainActivity main)
    {
        return ((TextureMapView) main.findViewById(R.id.map)).getMap();
    }

    /**
     * Exact double comparison works because markers sit at the same values the tests upload;
     * returns null when no marker matches.
     */
    protected static Marker markerAt(AMap map, double lat, double lng)
    {
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getPosition().latitude == lat && marker.getPosition().longitude == lng) {
                return marker;
            }
        }
        return null;
    }

    /** The strip's cell at position, once laid out. */
    protected static View cell(MainActivity main, int position)
    {
        // The strip is measured and laid out at a fixed 1080 by 300 pixels because
        // findViewHolderForAdapterPosition only finds holders that have been laid out; null means
        // the position is not bound yet or is out of range.
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.qb_main_top_list1);
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1080, 300);
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The fix centres the map on the user with the address, draws the own marker, reaches the server; type and fold toggles. */
    @Test
    public void ownPositionOnMap()
    {
        String uid = ready(31.2304, 121.4737);
        MainActivity main = launch(MainActivity.class);
        // fixes counts the uploads stored for the uid; 1 means the first fix reached the server.
        waitFor(() -> (Integer) server.userInfo(uid).get("fixes") == 1);
        assertEquals(31.2304, (Double) server.userInfo(uid).get("lat"), 1e-9);
        // street() gives what the StreetGeocoder shadow returns for a latitude, so the address is
        // checked without a real geocoder.
        assertEquals(street(31.2304), server.userInfo(uid).get("address"));

        AMap map = map(main);
        assertEquals(new LatLng(31.2304, 121.4737), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertEquals(street(31.2304), text(main.findViewById(android.R.id.content), R.id.qb_main_top_location));
        // The user's own entry is cell 0 of the strip, labelled with the "me" string.
        View own = cell(main, 0);
        assertEquals(str(R.string.text_me), text(own, R.id.qb_main_user_cell2_text));
        Marker marker = markerAt(map, 31.2304, 121.4737);
        assertNotNull(marker);
        assertEquals(R.mipmap.qb_user_location0, marker.getIcon().getResourceId());

        TextView type = (TextView) main.findViewById(R.id.tv_map_type_select_main);
        // The map starts in satellite mode, and the button's label names the mode a tap switches
        // to, as the two taps show.
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(main, R.id.tv_map_type_select_main);
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(str(R.string.text_map_type_satellite), type.getText().toString());
        click(main, R.id.tv_map_type_select_main);
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(str(R.string.text_map_type_normal), type.getText().toString());

        View content = main.findViewById(R.id.ll_content_attent);
        // The fold toggle hides or shows the attention content and flips its label between expand
        // and collapse.
        click(main, R.id.ll_action_fold);
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(str(R.string.text_expand), text(main.findViewById(android.R.id.content), R.id.tv_action_fold));
        click(main, R.id.ll_action_fold);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(str(R.string.text_collapse), text(main.findViewById(android.R.id.content), R.id.tv_action_fold));
    }

    /** A VIP sees the followed phone in the strip and on the map; its tap fills the panel, "notice" and "Ta track" act on it. */
    @Test
    public void followedPhoneForVip() throws Exception
    {
        String uid = ready(31.2304, 121.4737);
        // Gives the user a stored fix on the server as well, next to the one simulated on the
        // device.
        server.addFix(uid, 31.2304, 121.4737, street(31.2304), System.currentTimeMillis());
        // VIP status is what keeps followed phones in the strip; attentionListMergeAndVipSwitch
        // shows that without it only the user's own cell is left.
        server.setVip(uid, true);
        String friendPhone = newPhone();
        String friend = server.register(friendPhone);
        // The friend uploads a position with an address and battery 66, which the cell is expected
        // to show as "66%".
        api("uploadLocation", "uid", friend, "lat", "31.24", "lng", "121.5", "address", "外滩", "battery", "66");
        follow(uid, friendPhone, friend, true);

        MainActivity main = launch(MainActivity.class);
        // Cell 1 appears once the attention list has loaded, since cell 0 is the user.
        waitFor(() -> cell(main, 1) != null);
        View cell = cell(main, 1);
        assertEquals(friendPhone, text(cell, R.id.qb_main_user_cell2_text));
        assertEquals("66%", text(cell, R.id.qb_main_user_cell2_battery_count));
        AMap map = map(main);
        assertNotNull(markerAt(map, 31.24, 121.5));

        cell.findViewById(R.id.qb_main_user_cell2_image).performClick();
        View root = main.findViewById(android.R.id.content);
        // The expected distance and time come from the server's own getAttentionList entry, so the
        // panel is compared with what the server computed and not with a value worked out here.
        JSONObject seen = api("getAttentionList", "uid", uid).getJSONArray("result").getJSONObject(0);
        assertEquals(seen.getString("distance") + str(R.string.text_distance_you), text(root, R.id.qb_main_top_text_distance));
        assertEquals(seen.getString("loctime"), text(root, R.id.qb_main_time));
        assertEquals("外滩", text(root, R.id.qb_main_top_location));
        assertEquals(View.VISIBLE, main.findViewById(R.id.qb_main_layout_notice_ta).getVisibility());
        assertEquals(new LatLng(31.24, 121.5), map.getCameraPosition().target);

        // The notice button stores a reminder on the server for the selected phone at its address,
        // with arrive set to 1.
        click(main, R.id.qb_main_layout_notice);
        assertEquals(str(R.string.text_already_add_notify), lastToast());
        waitFor(() -> api("getAppointmentList", "uid", uid).getJSONArray("result").length() == 1);
        JSONObject reminder = api("getAppointmentList", "uid", uid).getJSONArray("result").getJSONObject(0);
        assertEquals(friendPhone, reminder.getString("phone"));
        assertEquals("外滩", reminder.getString("locaddr"));
        assertEquals(1, reminder.getInt("arrive"));

        click(main, R.id.qb_main_layout_ta_track);
        Intent track = nextStarted();
        assertEquals(LocationActivity.class.getName(), track.getComponent().getClassName());
        // The track screen gets the friend's uid as the int extra auid, parsed from the server's
        // string uid.
        assertEquals(Integer.parseInt(friend), track.getIntExtra("auid", 0));
    }

    /** A pending follow request pops up; accept sends attachAccount status 1 and the follower may now see this phone. */
    @Test
    public void incomingFollowRequestAccepted() throws Exception
    {
        ready(31.2304, 121.4737);
        String followerPhone = newPhone();
        String follower = server.register(followerPhone);
        // The follower asks to follow this user's phone and nobody accepts, which leaves a pending
        // request for the popup.
        follow(follower, phone, null, false);

        launch(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup names the follower's phone in the request text.
        assertEquals(followerPhone + " 请求查看您的位置", text(popup.findViewById(android.R.id.content), R.id.qb_add_friend_pop_info));
        popup.findViewById(R.id.qb_add_friend_pop_button_accept).performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> "已同意".equals(lastToast()));
        // Status 1 on the follower's attention entry confirms that the accept button sent
        // attachAccount with status 1.
        assertEquals(1, api("getAttentionList", "uid", follower).getJSONArray("result").getJSONObject(0).getInt("status"));
    }

    /**
     * getAttentionList merge: an accepted phone gets a marker, a waiting one none and its tap hides the panel;
     * a second load updates entries in place; vip 0 trims the strip and shows the warning and function layouts.
     */
    @Test
    public void attentionListMergeAndVipSwitch() throws Exception
    {
        String uid = ready(31.2304, 121.4737);
        server.setVip(uid, true);
        String friendPhone = newPhone();
        String friend = server.register(friendPhone);
        api("uploadLocation", "uid", friend, "lat", "31.24", "lng", "121.5", "address", "外滩");
        follow(uid, friendPhone, friend, true);
        String waitingPhone = newPhone();
        // A second followed phone whose owner never accepts, so it stays pending.
        follow(uid, waitingPhone, null, false);

        // The controller is kept so that later pause and resume cycles reload the list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Position 2 is the waiting phone, after the user and the accepted friend.
        waitFor(() -> cell(main, 2) != null);
        AMap map = map(main);
        assertNotNull(markerAt(map, 31.24, 121.5));
        View waiting = cell(main, 2);
        assertEquals(waitingPhone, text(waiting, R.id.qb_main_user_cell2_text));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.qb_main_user_cell2_battery_layout_unknown).getVisibility());
        // Two markers, for the user and the accepted friend; the waiting phone gets none.
        assertEquals(2, map.getMapScreenMarkers().size());
        // Tapping a phone that has no position hides the location and distance views.
        waiting.findViewById(R.id.qb_main_user_cell2_image).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.qb_main_top_location).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qb_main_top_layout_distance).getVisibility());

        // The friend's new position arrives on the next load; the item count staying 3 shows that
        // the existing entry is updated rather than added again.
        api("uploadLocation", "uid", friend, "lat", "31.25", "lng", "121.51", "address", "陆家嘴");
        controller.pause().resume();
        waitFor(() -> markerAt(map, 31.25, 121.51) != null);
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.qb_main_top_list1)).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.qb_mine_top_warning).getVisibility());

        // Dropping VIP and resuming trims the strip to the user's own cell, shows the warning and
        // function layouts and hides my track.
        server.setVip(uid, false);
        controller.pause().resume();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.qb_main_top_list1)).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.qb_mine_top_warning).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.qb_main_layout_function).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.qb_main_layout_my_track).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.qb_main_top_location).getVisibility());
    }

    /** The system's answer to the permission request, delivered as the platform delivers it. */
    private static void answer(Activity activity, String[] permissions, int[] results)
    {
        // The extras mirror the intent the system's permission screen returns.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Calls the Activity's non-public dispatchRequestPermissionsResult by reflection with the
        // request code asserted at launch, which hands the arrays to onRequestPermissionsResult
        // without needing a pending request on the shadow.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 10085), ClassParameter.from(Intent.class, data));
    }

    /** onRequestPermissionsResult: ask again while a rationale may show, else the settings dialog; the settings trip re-checks. */
    @Test
    public void permissionResults()
    {
        // Like ready() but without granting permissions, so the launch asks for all three.
        phone = newPhone();
        String uid = login(phone);
        PrefsUtil.putBoolean(app, "agree_privacy", true);
        fix(31.2304, 121.4737);
        String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        MainActivity main = launch(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(10085, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        // With a rationale allowed for location, denying it means ask again, and no dialog
        // appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        answer(main, asked, new int[] { denied, granted, granted });
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        // With no rationale and location and phone denied, the settings dialog names the two
        // denied permissions in request order and leaves out the granted storage permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        answer(main, asked, new int[] { denied, granted, denied });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.tips_open_permission, "定位,电话"),
                text(dialog.findViewById(android.R.id.content), R.id.custom_dlg_message));
        dialog.findViewById(R.id.custom_dlg_positive).performClick();
        assertEquals(str(R.string.please_open_permissions), lastToast());
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.yb.loc", settings.intent.getDataString());
        // The request code of the settings trip; its result comes back under this code.
        assertEquals(10091, settings.requestCode);

        request = shadowOf(main).getLastRequestedPermission();
        // Returning from settings, even cancelled, makes the activity check again, which shows as
        // a new request.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());

        // An empty results array creates no new dialog, and the next activity started for result
        // again uses the settings request code.
        answer(main, asked, new int[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(10091, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // Once all three are held and answered as granted, the normal start follows: a fix is
        // uploaded and the address shown.
        shadowOf(app).grantPermissions(asked);
        answer(main, asked, new int[] { granted, granted, granted });
        waitFor(() -> (Integer) server.userInfo(uid).get("fixes") == 1);
        assertEquals(street(31.2304), text(main.findViewById(android.R.id.content), R.id.qb_main_top_location));
    }

    /** The first fix starts MiniService; its periodic fixes are stored, uploaded and broadcast, and the map re-centres. */
    @Test
    public void backgroundFixesRecentreMap()
    {
        String uid = ready(31.2304, 121.4737);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> (Integer) server.userInfo(uid).get("fixes") == 1);
        List<String> started = new ArrayList<>();
        // Drains every service start the application recorded, since other services may have been
        // started too, and keeps their class names.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(MiniService.class.getName()));

        // The next fix is simulated before the service is created, so the service's first fix is
        // the new position.
        fix(31.2404, 121.4837);
        // Created by hand because the started service is only recorded, not run.
        ServiceController<MiniService> service = Robolectric.buildService(MiniService.class).create();
        // A second upload shows that the service's fix reached the server; the map and the address
        // on the main screen follow it.
        waitFor(() -> (Integer) server.userInfo(uid).get("fixes") == 2);
        assertEquals(31.2404, (Double) server.userInfo(uid).get("lat"), 1e-9);
        assertEquals(new LatLng(31.2404, 121.4837), map(main).getCameraPosition().target);
        assertEquals(street(31.2404), text(main.findViewById(android.R.id.content), R.id.qb_main_top_location));

        fix(31.2504, 121.4937);
        // Sixty seconds of main looper time lets the service's periodic work come round again with
        // the third position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> (Integer) server.userInfo(uid).get("fixes") == 3);
        assertEquals(new LatLng(31.2504, 121.4937), map(main).getCameraPosition().target);
        // Destroyed at the end so that its repeating work stops.
        service.destroy();
    }
}
