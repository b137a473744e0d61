/*
 * Checks the two refusals of a red-packet send. A VIP user with an empty wallet gets an alert
 * whose confirm opens the recharge page, and no packet sign reaches the server. A fresh non-VIP
 * user gets the unlock popup, which leads to BuyActivity, and its cancel button closes it.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocRedSendActivityTest extends AppTestBase
{
    /** r -2 (wallet too low) alerts and its confirm opens the recharge page; r -3 (not VIP) offers BuyActivity. */
    @Test
    public void refusedSendsLeadToRechargeOrBuy()
    {
        String uid = login(newPhone());
        server.setVip(uid, true);
        LocRedSendActivity send = launch(LocRedSendActivity.class);
        click(send, R.id.qb_loc_red_send_button); // 1 yuan and its fee, from an empty wallet
        // A ProgressDialog is also an AlertDialog, so the wait skips the loading dialog until the
        // refusal alert appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // not the loading one
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // 1 yuan plus its 5 percent fee leaves 1.05 missing from a balance of 0.
        assertEquals("余额不足，还需 1.05 元，去充值", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm click posted, so the recharge page has been started before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocRedRechargeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(server.lastRedSign(uid));

        // A new login replaces the session user with one that is not VIP.
        login(newPhone());
        send = launch(LocRedSendActivity.class);
        click(send, R.id.qb_loc_red_send_button);
        // Waiting for the popup's message view tells the popup apart from the loading dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.qb_unlock_pop_msg) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("开通会员后才能发送位置红包", text(popup.findViewById(R.id.qb_unlock_pop_msg), 0));
        popup.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted().getComponent().getClassName());
        popup.findViewById(R.id.qb_unlock_pop_button_cancel).performClick();
        assertFalse(popup.isShowing());
    }
}
