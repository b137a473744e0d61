/*
 * Walks the red-packet flow end to end against the test backend: the wallet display, the course
 * link, sending a 10 yuan packet from LocRedSendActivity, a friend opening it over HTTP, and
 * following the record through LocRedLookActivity to MapActivity. Each next screen is launched
 * from the intent the previous one started, and the record list is refreshed with
 * pause().resume(). The WeChat share is observed through sharedToWeChat, which looks for the
 * packet's sign in the WeChatShare log.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocRedActivityTest extends AppTestBase
{
    private static boolean sharedToWeChat(String sign)
    {
        // Scans Robolectric's captured log for a WeChatShare entry containing "webpage" followed
        // by the sign; returns false when none matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WeChatShare")) {
            if (item.msg.contains("webpage" + sign)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list shows the wallet; the course link opens; a 10 yuan packet is sent (fee tip, WeChat
     * share); once a friend opened it, its record leads to the detail and the opening's place on the map.
     */
    @Test
    public void sendAndLookAtRedPacket() throws Exception
    {
        String uid = login(newPhone());
        server.setVip(uid, true);
        server.setBalance(uid, "20.00");
        ActivityController<LocRedActivity> controller = Robolectric.buildActivity(LocRedActivity.class).setup();
        LocRedActivity reds = controller.get();
        // The expected wallet text is the label, a newline, the balance and the yuan unit; the
        // wait ends once the balance has arrived.
        String wallet = str(R.string.text_balance) + "\n20.00" + str(R.string.text_unit_yuan);
        waitFor(() -> text(reds, R.id.loc_red_wallet_value).equals(wallet));
        // No packets have been sent yet, so the empty hint shows.
        assertEquals(View.VISIBLE, reds.findViewById(R.id.tv_not_send_red).getVisibility());
        click(reds, R.id.tv_loc_red_course);
        Intent course = nextStarted();
        assertEquals(WebActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(ApiClient.getInstance(reds).courseRedUrl, course.getStringExtra("url"));

        click(reds, R.id.loc_red_add_button);
        LocRedSendActivity send = launch(LocRedSendActivity.class, nextStarted());
        // The send page states a 5 percent fee.
        assertEquals(str(R.string.text_red_fee_tips, "5"), text(send, R.id.tv_tips_loc_red_fee));
        click(send, R.id.tv_loc_red_value2); // 10 yuan
        click(send, R.id.qb_loc_red_send_button);
        // The server records a sign for the new packet, and the share is then checked against that
        // sign.
        waitFor(() -> server.lastRedSign(uid) != null);
        String sign = server.lastRedSign(uid);
        waitFor(() -> sharedToWeChat(sign));
        assertEquals(str(R.string.text_jumping_red_send), lastToast());
        assertEquals("9.50", server.userInfo(uid).get("money")); // 10 yuan and 5 % fee

        // Builds the packet link under api_base_url with the opener's coordinates and a
        // URL-encoded address.
        String link = str(R.string.api_base_url) + "/red/" + sign + "?lat=31.2304&lng=121.4737&address="
                + URLEncoder.encode("上海市人民广场", "UTF-8");
        try (InputStream in = new URL(link).openStream()) { // a friend opens the packet
            // Reading one byte proves that the server answered with a body.
            assertTrue(in.read() >= 0);
        }
        // Resuming reloads the records, which now include one opening.
        controller.pause().resume();
        RecyclerView list = (RecyclerView) reds.findViewById(R.id.loc_red_recycler);
        waitFor(() -> list.getChildCount() == 1);
        View record = list.getChildAt(0);
        assertEquals("10.00" + str(R.string.text_unit_yuan), text(record, R.id.tv_red_val));
        assertEquals("已打开 1 次", text(record, R.id.tv_red_status_desc));
        record.findViewById(R.id.rl_loc_red).performClick();

        LocRedLookActivity look = launch(LocRedLookActivity.class, nextStarted());
        LinearLayout opens = (LinearLayout) look.findViewById(R.id.ll_red_look_opens);
        waitFor(() -> opens.getChildCount() == 1);
        assertEquals("10.00" + str(R.string.text_unit_yuan), text(look, R.id.tv_red_look_money));
        assertEquals("上海市人民广场", text(opens.getChildAt(0), R.id.tv_red_open_address));
        opens.getChildAt(0).performClick();

        MapActivity map = launch(MapActivity.class, nextStarted());
        // Lets the map view place its markers and camera before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MapView mapView = (MapView) map.findViewById(R.id.loc_map);
        List<Marker> markers = mapView.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals("上海市人民广场", markers.get(0).getTitle());
        // The opening's place comes back as the marker position and as the camera target.
        assertEquals(31.2304, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(121.4737, mapView.getMap().getCameraPosition().target.longitude, 1e-6);
    }
}
