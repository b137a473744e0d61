/*
 * Tests the position and track screen against the test backend. It covers the own view with zoom,
 * map type and time pickers, a friend's view built from the session's cached AvatarInfo, and track
 * search over several, one or no fixes. Fixes are seeded through server.addFix with times in the
 * past hour. Results are read back from the AMap: markers filtered by icon resource, the camera,
 * and the private routePolyline field.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.contrarywind.view.WheelView;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.view.TimePickerDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest extends AppTestBase
{
    /**
     * One minute in milliseconds, used for fix times relative to now.
     */
    private static final long MINUTE = 60_000;

    private static AMap map(LocationActivity screen)
    {
        return ((TextureMapView) screen.findViewById(R.id.track_mapview)).getMap();
    }

    /** Positions of the markers drawn with the icon. */
    private static List<LatLng> markers(AMap map, int icon)
    {
        List<LatLng> found = new ArrayList<>();
        // Markers without an icon are skipped; the rest match by the resource id their icon was
        // made from, so several markers can match one icon.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getIcon() != null && marker.getIcon().getResourceId() == icon) {
                found.add(marker.getPosition());
            }
        }
        return found;
    }

    private static Polyline track(LocationActivity screen)
    {
        // Read by reflection from the activity's private field; it stays null until a search has
        // drawn a track.
        return ReflectionHelpers.getField(screen, "routePolyline");
    }

    /** Own position, zoom, map type, both time pickers, and the searched track drawn and run along. */
    @Test
    public void ownTrack()
    {
        String uid = login(newPhone());
        // Seeds the session's own position, which the screen centres on and marks at launch.
        UserSession.getInstance().setLatitude(31.23);
        UserSession.getInstance().setLongitude(121.47);
        long now = System.currentTimeMillis();
        server.addFix(uid, 31.231, 121.471, "一", now - 60 * MINUTE);
        server.addFix(uid, 31.232, 121.472, "二", now - 40 * MINUTE);
        server.addFix(uid, 31.233, 121.473, "三", now - 20 * MINUTE);

        LocationActivity screen = launch(LocationActivity.class);
        AMap map = map(screen);
        assertEquals(str(R.string.title_my_location), text(screen, R.id.title_name));
        assertEquals(new LatLng(31.23, 121.47), map.getCameraPosition().target);
        assertEquals(Arrays.asList(new LatLng(31.23, 121.47)), markers(map, R.mipmap.qb_user_location0));
        click(screen, R.id.img_zoom_add);
        // Zoom steps by one from the starting 15.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        click(screen, R.id.img_zoom_minus);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        click(screen, R.id.tv_map_type);
        // After one tap the map is normal, and the button offers satellite.
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(str(R.string.text_map_type_satellite), text(screen, R.id.tv_map_type));

        String start = text(screen, R.id.tv_start_time);
        click(screen, R.id.layout_start_time);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof TimePickerDialog);
        // The hour digits of the shown start time sit at characters 11 and 12.
        int hour = Integer.parseInt(start.substring(11, 13));
        // Moves the hour wheel one row down, or one row up when the hour is 23, so the result
        // stays a real hour: 22 becomes 23 and 23 becomes 22.
        int row = hour < 23 ? 1 : -1;
        tapRow((WheelView) picker.findViewById(R.id.wheel_hour), row);
        picker.findViewById(R.id.btnSubmit_picker).performClick();
        assertFalse(picker.isShowing());
        // The expected text is the shown start with only its hour replaced.
        String picked = start.substring(0, 11) + String.format(Locale.ROOT, "%02d", hour + row) + start.substring(13);
        assertEquals(picked, text(screen, R.id.tv_start_time));
        String end = text(screen, R.id.tv_end_time);
        click(screen, R.id.layout_end_time);
        // Cancel must leave the end time unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel_picker).performClick();
        assertEquals(end, text(screen, R.id.tv_end_time));

        click(screen, R.id.tv_track_search);
        waitFor(() -> track(screen) != null);
        LatLng p0 = new LatLng(31.231, 121.471), p1 = new LatLng(31.232, 121.472), p2 = new LatLng(31.233, 121.473);
        // The polyline keeps the fixes in time order.
        assertEquals(Arrays.asList(p0, p1, p2), track(screen).getPoints());
        // Start, middle and end each get their own icon, and the running marker begins at the
        // first point.
        assertEquals(Arrays.asList(p0), markers(map, R.drawable.icon_map_location_marker_start));
        assertEquals(Arrays.asList(p1), markers(map, R.drawable.icon_track_move));
        assertEquals(Arrays.asList(p2), markers(map, R.drawable.icon_map_location_marker_end));
        assertEquals(Arrays.asList(p0), markers(map, R.drawable.icon_track_running_hisoty));
        // The own-position marker is gone once the track is drawn.
        assertTrue(markers(map, R.mipmap.qb_user_location0).isEmpty());
        assertEquals(p0, map.getCameraPosition().target);
        // The camera jumps to the first point at zoom 19.
        assertEquals(19f, map.getCameraPosition().zoom, 0f);

        // Ten seconds of main-looper time let the running marker reach the last point, with the
        // camera following it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(p2), markers(map, R.drawable.icon_track_running_hisoty));
        assertEquals(p2, map.getCameraPosition().target);
    }

    /** A followed phone's screen: its cached position and icon; a track the server refuses shows its errmsg (-1). */
    @Test
    public void friendPositionAndRefusedTrack()
    {
        login(newPhone());
        // A second registered user, whose uid becomes the followed auid.
        String friend = server.register(newPhone());
        AvatarInfo avatar = new AvatarInfo();
        avatar.setPhone("13800000000");
        avatar.refreshIcon();
        avatar.setAuid(Integer.parseInt(friend));
        avatar.setLatitude(30.5);
        avatar.setLongitude(114.3);
        // The screen takes the friend's position and icon from this cached entry.
        UserSession.getInstance().addLocation(avatar);

        // The auid extra switches the screen to the friend's view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("auid", Integer.parseInt(friend));
        LocationActivity screen = launch(LocationActivity.class, intent);
        AMap map = map(screen);
        assertEquals(str(R.string.title_ta_location), text(screen, R.id.title_name));
        // The own-location button is hidden in that view.
        assertEquals(View.GONE, screen.findViewById(R.id.img_location).getVisibility());
        assertEquals(new LatLng(30.5, 114.3), map.getCameraPosition().target);
        assertEquals(Arrays.asList(new LatLng(30.5, 114.3)), markers(map, avatar.getIconRes()));

        click(screen, R.id.tv_track_search);
        // The server refuses the track and its errmsg appears in an alert, while no polyline is
        // drawn.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("对方尚未同意您查看位置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(track(screen));
    }

    /** A track heading south-west (its first point north-east of the others) is drawn and run along too. */
    @Test
    public void southboundTrack()
    {
        String uid = login(newPhone());
        long now = System.currentTimeMillis();
        // The fixes run from north-east to south-west, so the end marker must land on the
        // south-west point.
        server.addFix(uid, 31.233, 121.473, "一", now - 60 * MINUTE);
        server.addFix(uid, 31.232, 121.472, "二", now - 40 * MINUTE);
        server.addFix(uid, 31.231, 121.471, "三", now - 20 * MINUTE);
        LocationActivity screen = launch(LocationActivity.class);

        click(screen, R.id.tv_track_search);
        waitFor(() -> track(screen) != null);
        assertEquals(3, track(screen).getPoints().size());
        assertEquals(Arrays.asList(new LatLng(31.231, 121.471)), markers(map(screen), R.drawable.icon_map_location_marker_end));
    }

    /** Track drawing: one point gives the start marker, a one-point line and the moving marker; no points keeps the old track. */
    @Test
    public void trackOfOneOrNoPoints()
    {
        String uid = login(newPhone());
        LatLng only = new LatLng(31.24, 121.48);
        server.addFix(uid, only.latitude, only.longitude, "一", System.currentTimeMillis() - 30 * MINUTE);
        LocationActivity screen = launch(LocationActivity.class);
        AMap map = map(screen);

        click(screen, R.id.tv_track_search);
        waitFor(() -> track(screen) != null);
        Polyline line = track(screen);
        // One fix still yields a one-point polyline with start and running markers, but no end or
        // middle marker.
        assertEquals(Arrays.asList(only), line.getPoints());
        assertEquals(Arrays.asList(only), markers(map, R.drawable.icon_map_location_marker_start));
        assertEquals(Arrays.asList(only), markers(map, R.drawable.icon_track_running_hisoty));
        assertTrue(markers(map, R.drawable.icon_map_location_marker_end).isEmpty());
        assertTrue(markers(map, R.drawable.icon_track_move).isEmpty());
        assertEquals(only, map.getCameraPosition().target);

        ((TextView) screen.findViewById(R.id.tv_end_time)).setText(text(screen, R.id.tv_start_time));
        click(screen, R.id.tv_track_search);
        settle();
        // With no points, the existing polyline object is kept rather than replaced or removed.
        assertSame(line, track(screen));
        assertEquals(Arrays.asList(only), markers(map, R.drawable.icon_map_location_marker_start));
    }
}
