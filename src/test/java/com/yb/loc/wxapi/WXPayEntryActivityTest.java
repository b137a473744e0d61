/*
 * Feeds WeChat pay results straight into WXPayEntryActivity.onResp and checks where each one
 * leads. A successful payment shows a countdown dialog. Within four seconds the dialog closes, and
 * the app starts LocRedActivity for extData "10000" (after a success toast) or MainActivity for
 * extData "1". Cancel and failure only toast their text and finish.
 */
package com.yb.loc.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.ui.LocRedActivity;
import com.yb.loc.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest extends AppTestBase
{
    /** WeChat hands the pay result to the entry screen. */
    private static WXPayEntryActivity deliver(int errCode, String extData)
    {
        WXPayEntryActivity entry = launch(WXPayEntryActivity.class);
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        entry.onResp(resp);
        // Idling the main looper runs what onResp posted, such as showing the dialog, before the
        // test looks. It does not move the clock forward, so the countdown is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /** A paid wallet recharge (extData "10000") shows the countdown dialog, then opens LocRedActivity. */
    @Test
    public void paidRechargeCountsDownToRedPackets()
    {
        WXPayEntryActivity entry = deliver(BaseResp.ErrCode.ERR_OK, "10000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.pay_tip_not_close), text(dialog.findViewById(R.id.countDownMsg), 0));
        assertFalse(entry.isFinishing());

        // Moving the main looper's clock forward four seconds runs the countdown's delayed tasks.
        // Only after that must the dialog be gone and the entry screen finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isShowing());
        assertEquals(str(R.string.pay_success), lastToast());
        assertEquals(LocRedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    /** Other paid orders end on MainActivity; cancel and failure only toast and close. */
    @Test
    public void routesOtherResults()
    {
        WXPayEntryActivity entry = deliver(BaseResp.ErrCode.ERR_OK, "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        entry = deliver(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(str(R.string.pay_cancel), lastToast());
        assertTrue(entry.isFinishing());
        entry = deliver(BaseResp.ErrCode.ERR_COMM, null);
        assertEquals(str(R.string.pay_fail), lastToast());
        assertTrue(entry.isFinishing());
        // Neither cancel nor failure starts a screen, so once the MainActivity intent has been
        // taken, none is left.
        assertNull(nextStarted());
    }
}
