package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.view.View;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocRedRechargeActivityTest extends AppTestBase
{
    private static int visibility(LocRedRechargeActivity recharge, int id)
    {
        return recharge.findViewById(id).getVisibility();
    }

    /**
     * An amount is chosen; an unticked agreement stops paying; WeChat pay makes an unpaid wallet
     * order; on the next visit a user who never paid also gets Alipay, which makes another unpaid order.
     */
    @Test
    public void rechargeMakesUnpaidOrders()
    {
        String uid = login(newPhone());
        LocRedRechargeActivity recharge = launch(LocRedRechargeActivity.class);
        waitFor(() -> UserSession.getInstance().getPayType() != null); // getMine answered
        assertEquals(View.VISIBLE, visibility(recharge, R.id.ll_recharge_menu1));
        assertEquals(View.GONE, visibility(recharge, R.id.ll_recharge_alipay));
        click(recharge, R.id.tv_loc_red_recharge4); // 50 yuan
        click(recharge, R.id.qb_recharge_layout_agree);
        click(recharge, R.id.qb_recharge_button_wechat);
        assertEquals(str(R.string.please_agree_buy_protocol), lastToast());
        settle();
        assertNull(server.lastOrderId(uid));
        click(recharge, R.id.qb_recharge_layout_agree);
        click(recharge, R.id.qb_recharge_button_wechat);
        assertEquals(str(R.string.text_jumping_pay), lastToast());
        waitFor(() -> server.lastOrderId(uid) != null);
        String wechatOrder = server.lastOrderId(uid);

        recharge = launch(LocRedRechargeActivity.class);
        assertEquals(View.VISIBLE, visibility(recharge, R.id.ll_recharge_alipay));
        click(recharge, R.id.qb_recharge_button_alipay);
        waitFor(() -> !wechatOrder.equals(server.lastOrderId(uid)));
        waitFor(() -> str(R.string.pay_fail).equals(lastToast()));
        assertEquals("0.00", server.userInfo(uid).get("money"));
        server.markPaid(wechatOrder); // the order was for the chosen amount
        assertEquals("50.00", server.userInfo(uid).get("money"));
    }

    /** The backend's rt picks the pay menu: 2 and 4 the other bars, 3 hides Alipay, 5 hides WeChat. */
    @Test
    public void payMenusByRewardType()
    {
        login(newPhone());
        UserSession.getInstance().setNewUser(1); // Alipay shows for users who never paid
        int[][] expected = { // rt, menu1, menu2, menu3, wechat part and alipay part of menu1
            { 2, View.GONE, View.VISIBLE, View.GONE, 0, 0 },
            { 3, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE },
            { 4, View.GONE, View.GONE, View.VISIBLE, 0, 0 },
            { 5, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE },
        };
        for (int[] row : expected) {
            server.set("rt", row[0]);
            LocRedRechargeActivity recharge = launch(LocRedRechargeActivity.class);
            waitFor(() -> UserSession.getInstance().getRewardType() == row[0]);
            assertEquals(row[1], visibility(recharge, R.id.ll_recharge_menu1));
            assertEquals(row[2], visibility(recharge, R.id.ll_recharge_menu2));
            assertEquals(row[3], visibility(recharge, R.id.ll_recharge_menu3));
            if (row[1] == View.VISIBLE) { // the two parts of menu1
                assertEquals(row[4], visibility(recharge, R.id.ll_recharge_wechat));
                assertEquals(row[5], visibility(recharge, R.id.ll_recharge_alipay));
            }
        }
    }
}
