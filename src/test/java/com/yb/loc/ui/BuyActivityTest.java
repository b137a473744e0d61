/*
 * Drives the buy page under Robolectric against the backend held in the inherited server field. It
 * checks the product list and its selection, the agreement gate, the order made by each pay route,
 * the two promotion features, the stay-time rule and how a paid order reaches the main screen. The
 * helpers open, row and checkImage wait for the four products, lay a row out and read which check
 * image it shows. newOrder polls the server until a user's latest order id changes, so a test
 * chains orders by passing the previous id. Each test first logs in a fresh phone, so no orders
 * exist yet.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest extends AppTestBase
{
    /** Opens the buy page and waits for the four products of the backend's binfo. */
    private static BuyActivity open()
    {
        BuyActivity buy = launch(BuyActivity.class);
        RecyclerView list = (RecyclerView) buy.findViewById(R.id.recycleview_binfo);
        // The list fills asynchronously from the backend, so the page is returned only once all
        // four rows are bound; tests then index rows 0 to 3.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        return buy;
    }

    private static View row(BuyActivity buy, int position)
    {
        RecyclerView list = (RecyclerView) buy.findViewById(R.id.recycleview_binfo);
        // Scrolling and letting the main looper run 50 ms lays the row out; otherwise
        // findViewHolderForAdapterPosition returns null for an unattached row and the next line
        // throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int checkImage(BuyActivity buy, int position)
    {
        ImageView check = (ImageView) row(buy, position).findViewById(R.id.qb_buy_layout_check_image);
        // Compares by the resource id the drawable was created from, so callers check against
        // R.mipmap.buy_checked or buy_unchecked.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    private static String newOrder(String uid, String before)
    {
        // Polls until the latest order differs from before; with before null any order counts,
        // since equals(null) is false. Example: newOrder(uid, wechatOrder) returns only once the
        // Alipay tap has made a second order.
        waitFor(() -> server.lastOrderId(uid) != null && !server.lastOrderId(uid).equals(before));
        return server.lastOrderId(uid);
    }

    /**
     * The products of binfo are listed with the first one selected; a tap selects another; an
     * unticked agreement stops paying; WeChat app pay, Alipay and mini-program pay each make an order that
     * stays unpaid.
     */
    @Test
    public void payingMakesUnpaidOrders()
    {
        String uid = login(newPhone());
        BuyActivity buy = open();
        // The first product shows price 139 and 298 in its info field, and it starts checked.
        assertEquals("年度会员", text(row(buy, 0), R.id.qb_buy_layout_text_name));
        assertEquals("139", text(row(buy, 0), R.id.qb_buy_layout_text_price));
        assertEquals("298", text(row(buy, 0), R.id.qb_buy_layout_text_info));
        assertEquals(R.mipmap.buy_checked, checkImage(buy, 0));
        // Tapping the second row moves the single check to it and clears the first.
        row(buy, 1).findViewById(R.id.qb_buy_layout).performClick();
        assertEquals(R.mipmap.buy_checked, checkImage(buy, 1));
        assertEquals(R.mipmap.buy_unchecked, checkImage(buy, 0));

        // The agreement starts ticked, so this tap unticks it and the following WeChat tap is
        // refused with a toast.
        click(buy, R.id.qb_buy_layout_agree);
        click(buy, R.id.qb_buy_button_wechat);
        assertEquals(str(R.string.text_please_agree_privacy_and_payment), lastToast());
        // Pending work runs before the test proves that no order reached the server.
        settle();
        assertNull(server.lastOrderId(uid));
        // Re-ticking lets WeChat pay through; its order is created but never paid.
        click(buy, R.id.qb_buy_layout_agree);
        click(buy, R.id.qb_buy_button_wechat);
        assertEquals(str(R.string.text_jumping_pay), lastToast());
        String wechatOrder = newOrder(uid, null);
        // Alipay makes a second order, and the page then reports pay_fail.
        click(buy, R.id.qb_buy_button_alipay);
        newOrder(uid, wechatOrder);
        waitFor(() -> str(R.string.pay_fail).equals(lastToast()));

        // With pay_type xcx, a freshly opened page sends the WeChat tap down the mini-program
        // route, which still creates an order.
        server.set("pay_type", "xcx");
        String aliOrder = server.lastOrderId(uid);
        click(open(), R.id.qb_buy_button_wechat);
        newOrder(uid, aliOrder);
        // None of the three orders was paid, so the user stays non-VIP.
        assertEquals(0, server.userInfo(uid).get("vip"));
    }

    /** Feature 50: each price becomes sub_type_val percent, rounded up; the server takes that price. */
    @Test
    public void feature50LowersPrices()
    {
        String uid = login(newPhone());
        // Promotion 50 at 80 percent, with its banner text and a one-hour lifetime.
        server.setPromotion("50", 80, "限时八折", 3600);
        BuyActivity buy = open();
        assertEquals("112", text(row(buy, 0), R.id.qb_buy_layout_text_price)); // 80 % of 139 = 111.2
        // The unit price divides the discounted 112 by the 365 days of the yearly product.
        assertEquals(str(R.string.text_buy_unit_amount, 112f / 365),
                text(row(buy, 0), R.id.qb_buy_layout_text_unit_price));
        assertEquals("限时八折", text(row(buy, 0), R.id.qb_buy_layout_expire));
        // A running promotion shows a countdown that starts with text_buy_count_down.
        assertTrue(text(row(buy, 0), R.id.qb_buy_layout_right_red).startsWith(str(R.string.text_buy_count_down)));
        assertEquals("160", text(row(buy, 3), R.id.qb_buy_layout_text_price)); // lifetime: 80 % of 199
        assertEquals("永久有效", text(row(buy, 3), R.id.qb_buy_layout_text_unit_price));
        // Ordering at the promoted price still creates an order on the server.
        click(buy, R.id.qb_buy_button_wechat);
        newOrder(uid, null);
    }

    /** Feature 200: prices stay, days double (the quarter gets half more), unit prices follow the days. */
    @Test
    public void feature200ExtendsDays()
    {
        String uid = login(newPhone());
        // Feature 200 carries 0 as its value and leaves the prices at their base amounts.
        server.setPromotion("200", 0, "买一送一", 3600);
        BuyActivity buy = open();
        assertEquals("139", text(row(buy, 0), R.id.qb_buy_layout_text_price));
        // Year: 365 days doubled to 730, so 139 / 730 per day.
        assertEquals(str(R.string.text_buy_unit_amount, 139f / 730),
                text(row(buy, 0), R.id.qb_buy_layout_text_unit_price));
        assertEquals("买一送一", text(row(buy, 0), R.id.qb_buy_layout_expire));
        // Quarter: its price of 69 over 90 days raised by half, to 135.
        assertEquals(str(R.string.text_buy_unit_amount, 69f / 135),
                text(row(buy, 1), R.id.qb_buy_layout_text_unit_price));
        // The quarter shows text_buy_one_to_two instead of the promotion text.
        assertEquals(str(R.string.text_buy_one_to_two), text(row(buy, 1), R.id.qb_buy_layout_expire));
        click(buy, R.id.qb_buy_button_wechat);
        newOrder(uid, null);
    }

    private static void loadConfig()
    {
        // A one-slot array lets the anonymous callback set a flag that the waiting lambda reads,
        // because captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        UserSession.getInstance().loadConfig(new RequestCallback() {
            public void onSuccess(String result) {
            }

            public void onError(Throwable ex, boolean isOnCallback) {
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            // The flag is set in onFinished, so the wait ends after a success and after an error
            // alike.
            public void onFinished() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * recordStayTime on leaving: a stay of 1..step_max seconds takes a reward task, a longer one enables
     * buying. The page counts wall-clock seconds, so the test lets a second pass.
     */
    @Test
    public void stayTimeRule() throws Exception
    {
        login(newPhone());
        // step_max 60 puts a one-second stay inside 1..60, which is the reward branch.
        server.set("step_max", 60);
        // The config is reloaded so the session holds the new step_max before the page opens.
        loadConfig();
        BuyActivity buy = open();
        // Sleeping past one whole second makes the counted stay at least 1 rather than 0.
        Thread.sleep(1100);
        // Leaving through the title's back button runs recordStayTime and finishes the page.
        click(buy, R.id.btn_left);
        assertTrue(buy.isFinishing());
        assertTrue(UserSession.getInstance().isRewardEnabled());
        assertFalse(UserSession.getInstance().isBuyEnabled());

        // Clears the flag set above, so the second half proves that the back key does not set it
        // again.
        UserSession.getInstance().setRewardEnabled(false);
        // With step_max 0, any stay of a second or more counts as longer, so buying is enabled
        // instead.
        server.set("step_max", 0);
        loadConfig();
        buy = open();
        Thread.sleep(1100);
        // The hardware back key takes the same stay-time path as the title button.
        buy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(UserSession.getInstance().isBuyEnabled());
        assertFalse(UserSession.getInstance().isRewardEnabled());
    }

    /** A paid order makes getMine report VIP: after a reload the main screen shows the VIP badge. */
    @Test
    public void paidOrderShowsVip()
    {
        String uid = login(newPhone());
        click(open(), R.id.qb_buy_button_wechat);
        // Marking the order paid on the server is what makes getMine report VIP.
        assertTrue(server.markPaid(newOrder(uid, null)));
        // Location, storage and phone-state permissions are granted before the main screen
        // launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = launch(MainActivity.class);
        View badge = main.findViewById(R.id.qb_main_button_location);
        // MainActivity loads the user asynchronously, so the test waits until this view becomes
        // visible.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(UserSession.getInstance().isVip());
    }
}
