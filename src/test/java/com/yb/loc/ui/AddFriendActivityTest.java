/*
 * Exercises AddFriendActivity's add flow against the in-process backend. A phone number is typed
 * and add is tapped, and the reply decides what appears: VIP users get the options dialog or a
 * closed screen, and non-VIP users get the unlock popup. Helpers wait for dialogs that show up
 * asynchronously and read the backend's per-user "invoices" record. Reward-video loads are counted
 * from the AdManager log lines, and ProgressDialogs are checked to see whether a request is still
 * running.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.PrefsUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.xutils.common.Callback;

@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest extends AppTestBase
{
    /**
     * This must match the message AdManager logs exactly, because videoLoads counts only log
     * entries equal to it.
     */
    private static final String NO_VIDEO = "no reward video: 20001 no ad";

    /** Types the phone and taps add. */
    private static void add(AddFriendActivity screen, String phone)
    {
        ((EditText) screen.findViewById(R.id.qb_addZ_friend_input)).setText(phone);
        click(screen, R.id.qb_addZ_friend_button);
    }

    /** The newest dialog holding the view, once it shows. */
    private static Dialog dialogWith(int id)
    {
        // The dialog opens only after the backend reply comes back on the main looper. Waiting for
        // the latest dialog to show and to hold the view avoids picking up an earlier dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's view and lets the dialog's messages run. */
    private static void tap(Dialog dialog, int id)
    {
        // performClick only posts the dialog's dismiss message, so the looper is run before the
        // caller checks isShowing.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long videoLoads()
    {
        // Counts the AdManager log entries equal to NO_VIDEO. Each counted entry is one
        // reward-video load attempt, and the log persists for the whole test, so the count only
        // grows.
        return ShadowLog.getLogsForTag("AdManager").stream().filter(log -> NO_VIDEO.equals(log.msg)).count();
    }

    private static boolean loading()
    {
        // A request counts as running while any ProgressDialog that has been shown is still
        // showing; tests assert false after a flow so that no progress dialog is left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<String> invoices(String uid)
    {
        // Reads the backend's record of the calls this user made, with entries such as
        // "attent:<phone>"; the cast is unchecked because userInfo returns untyped values.
        return (List<String>) server.userInfo(uid).get("invoices");
    }

    /** A VIP's add reports the input, sends attend, keeps a placeholder; status 0 opens the options and share copies the text and sends the poster. */
    @Test
    public void addFriendAsVip()
    {
        String uid = login(newPhone());
        // VIP status is set both on the backend and in the local session, so the server and the
        // screen take the same VIP path.
        server.setVip(uid, true);
        UserSession.getInstance().setVip(1);
        AddFriendActivity screen = launch(AddFriendActivity.class);
        String friendPhone = newPhone();
        add(screen, friendPhone);

        Dialog options = dialogWith(R.id.rl_loc_option_share);
        assertEquals("已发送请求，等待对方同意", lastToast());
        waitFor(() -> invoices(uid).contains("attent:" + friendPhone));
        // Before the friend accepts, the session keeps a placeholder location for the phone whose
        // name is the phone number itself.
        assertEquals(friendPhone, UserSession.getInstance().findLocationByPhone(friendPhone).getName());
        assertTrue(PrefsUtil.getBoolean(screen, "ppt"));

        options.findViewById(R.id.rl_loc_option_share).performClick();
        waitFor(() -> str(R.string.text_copy_success).equals(lastToast()));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("我在用位置共享"));
        // The share sends its poster through WeChat asynchronously, so the test waits for the
        // WeChatShare log line saying the image message was not taken.
        waitFor(() -> ShadowLog.getLogsForTag("WeChatShare").stream()
                .anyMatch(log -> log.msg.startsWith("WeChat did not take the message img")));
        assertFalse(loading());
    }

    /** The free-use link of a non-VIP with the reward on loads the reward video through the ad stand-in (code 0). */
    @Test
    public void freeUseLoadsRewardVideo()
    {
        login(newPhone());
        // The free-use link is only visible with the reward switch on; this test turns it on
        // locally instead of loading the backend config.
        UserSession.getInstance().setRewardEnabled(true);
        AddFriendActivity screen = launch(AddFriendActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_loc_red_free_use).getVisibility());
        click(screen, R.id.ll_loc_red_free_use);
        waitFor(() -> videoLoads() == 1);
        assertFalse(loading());
    }

    /** An empty phone stops with its toast: nothing is reported, no popup opens. */
    @Test
    public void emptyPhoneStops()
    {
        String uid = login(newPhone());
        AddFriendActivity screen = launch(AddFriendActivity.class);
        add(screen, "");
        assertEquals(str(R.string.please_input_right_phone_number), lastToast());
        // No dialog of any kind has been created, which shows the screen stopped before sending
        // any request.
        assertNull(ShadowDialog.getLatestDialog());
        // settle gives any request that was wrongly sent time to reach the backend before the
        // empty invoice list is checked.
        settle();
        assertTrue(invoices(uid).isEmpty());
    }

    /**
     * Non-VIP: the unlock popup instead of attend; Buy opens BuyActivity; closing it offers the reward video only
     * with the reward switch on. Afterwards the free-use link gets -2 (video still loads), an unknown user -1 (none).
     */
    @Test
    public void nonVipUnlockPopupAndRewardOffer() throws Exception
    {
        String uid = login(newPhone());
        AddFriendActivity screen = launch(AddFriendActivity.class);
        String friendPhone = newPhone();
        add(screen, friendPhone);
        Dialog unlock = dialogWith(R.id.qb_unlock_pop_button_unlock);
        waitFor(() -> invoices(uid).contains("attent:" + friendPhone));
        // The attend attempt is recorded as an invoice, but the attention list stays empty: a
        // non-VIP gets the popup, not a follow.
        assertEquals(0, api("getAttentionList", "uid", uid).getJSONArray("result").length());
        unlock.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(unlock, R.id.qb_unlock_pop_button_cancel);
        assertFalse(unlock.isShowing());
        // Before the config is loaded the reward switch is off, so cancelling the popup leaves the
        // free-use link hidden and offers no video.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_loc_red_free_use).getVisibility());

        boolean[] configured = new boolean[1];
        // Loads the backend config, which turns the reward switch on; only onFinished matters
        // here, so the test can wait for it whether the load succeeds or fails.
        UserSession.getInstance().loadConfig(new RequestCallback() {
            public void onSuccess(String result) {}
            public void onError(Throwable ex, boolean isOnCallback) {}
            public void onCancelled(Callback.CancelledException cex) {}
            public void onFinished() { configured[0] = true; }
        });
        waitFor(() -> configured[0]);
        add(screen, friendPhone);
        tap(dialogWith(R.id.qb_unlock_pop_button_cancel), R.id.qb_unlock_pop_button_cancel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_loc_red_free_use).getVisibility());
        assertTrue(UserSession.getInstance().isRewardEnabled());
        // The offer is an AlertDialog, so the test matches its message to text_go_watch_video
        // rather than just checking that some dialog is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && str(R.string.text_go_watch_video).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> videoLoads() == 1);

        click(screen, R.id.ll_loc_red_free_use);
        // The second load comes from the free-use reply (status -2 per the test's comment);
        // waiting for the progress dialog to close as well ensures the request is fully finished.
        waitFor(() -> videoLoads() == 2 && !loading());
        // An id the backend never registered, so the free-use call fails (-1 per the test's
        // comment) and no load should follow.
        UserSession.getInstance().setUserId("99999999");
        click(screen, R.id.ll_loc_red_free_use);
        waitFor(() -> !loading());
        // settle gives a wrongly started load time to log before the count is checked, so a stable
        // 2 means this third tap loaded nothing.
        settle();
        assertEquals(2, videoLoads());
    }

    /** VIP attend: status 0's options open the red packet and news screens; status 1 (already accepted) closes the screen. */
    @Test
    public void vipAttendStatusPaths() throws Exception
    {
        String uid = login(newPhone());
        UserSession.getInstance().setVip(1);
        AddFriendActivity screen = launch(AddFriendActivity.class);
        String friendPhone = newPhone();
        add(screen, friendPhone);
        // The red-packet and news options each start their screen while the dialog stays open, so
        // one dialog serves all three taps.
        Dialog options = dialogWith(R.id.rl_loc_option_red);
        options.findViewById(R.id.rl_loc_option_red).performClick();
        assertEquals(LocRedActivity.class.getName(), nextStarted().getComponent().getClassName());
        options.findViewById(R.id.rl_loc_option_news).performClick();
        assertEquals(LocNewsActivity.class.getName(), nextStarted().getComponent().getClassName());
        options.findViewById(R.id.pop_button_close).performClick();
        assertFalse(options.isShowing());
        assertFalse(screen.isFinishing());

        // Registers the friend and sets up the follow between the two users, so the second add
        // takes the accepted path and closes the screen.
        MainActivityTest.follow(uid, friendPhone, server.register(friendPhone), true);
        add(screen, friendPhone);
        // Finishing happens once the reply arrives, so the test polls instead of asserting right
        // away.
        waitFor(() -> screen.isFinishing());
        assertEquals("对方已同意，可以查看位置", lastToast());
    }
}
