/*
 * Robolectric tests drive LoginActivity through its SMS-code login, its field checks, refused
 * server replies and the one-click login by SIM number, checking toasts, alerts, the countdown,
 * the next started activity and the UserSession singleton. Each test launches the activity with
 * the base class helpers, types into its EditTexts, clicks views and polls the test server that
 * issues codes and registers phones. Permission answers are injected by answerPhonePermission,
 * which only works after the activity has asked for READ_PHONE_STATE. Alerts are read and
 * confirmed through the latest AlertDialog shadow, with the loading ProgressDialog ignored.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase
{
    /**
     * The only permission the login screen requests in these tests; answerPhonePermission asserts
     * that each request names exactly this one.
     */
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    /** The code comes from the backend, the countdown hides the send button for 60 s, the login opens the map. */
    @Test
    public void smsCodeLoginOpensMain()
    {
        LoginActivity login = launch(LoginActivity.class);
        // Switches from the one-click layout to the phone-code form, whose fields are only visible
        // after this click.
        click(login, R.id.rl_more_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_phone_code_login).getVisibility());
        String phone = newPhone();
        type(login, R.id.qb_login_input_phone, phone);
        click(login, R.id.qb_login_button_code);
        TextView time = (TextView) login.findViewById(R.id.qb_login_text_time);
        // The countdown appears asynchronously after the click, so the test polls for the timer
        // text instead of asserting straight away.
        waitFor(() -> time.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.qb_login_button_code).getVisibility());
        // The first shown value is the full 60, formatted through the same string resource the
        // screen uses.
        assertEquals(str(R.string.text_seconds_left, "60"), time.getText().toString());
        // Advancing the main looper by 61 seconds, one past the 60-second countdown, lets the
        // timer run out and bring the send button back without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, login.findViewById(R.id.qb_login_button_code).getVisibility());

        // The code is read from the test server's record for this phone, so the login uses the
        // code the backend actually issued.
        type(login, R.id.qb_login_input_code, server.lastCode(phone));
        click(login, R.id.qb_login_button_add);
        // A successful login shows as the activity finishing; the started intent is checked
        // afterwards.
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The session's user id must equal what server.register yields for this phone, tying the
        // local session to the backend account.
        assertEquals(server.register(phone), UserSession.getInstance().getUserId());
        assertEquals(phone, UserSession.getInstance().getPhone());
    }

    /** Empty phone, empty code and the unticked agreement each stop with their toast and send nothing. */
    @Test
    public void fieldChecksStopWithToasts()
    {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.rl_more_login);
        // With the phone field empty, both the send-code button and the login button stop at the
        // phone check, so the same toast is expected twice.
        click(login, R.id.qb_login_button_code);
        assertEquals(str(R.string.please_input_right_phone_number), lastToast());
        click(login, R.id.qb_login_button_add);
        assertEquals(str(R.string.please_input_right_phone_number), lastToast());
        type(login, R.id.qb_login_input_phone, newPhone());
        // A phone alone passes the first check and reaches the code check.
        click(login, R.id.qb_login_button_add);
        assertEquals(str(R.string.please_input_right_code), lastToast());
        type(login, R.id.qb_login_input_code, "123456");
        // Tapping the agreement row leaves it unticked, so a form with phone and code filled still
        // stops at the agreement toast.
        click(login, R.id.qb_login_layout_agree);
        click(login, R.id.qb_login_button_add);
        assertEquals(str(R.string.please_agree_login_protocol), lastToast());
        // The one-click button checks the agreement first as well; the assertion below shows that
        // no permission request was made.
        click(login, R.id.phone_one_click_login_button);
        assertEquals(str(R.string.please_agree_login_protocol), lastToast());
        assertNull(shadowOf(login).getLastRequestedPermission());
        // Lets pending work run, so the absence of finishing, dialogs and login is checked after
        // every queued task and not before.
        settle();
        assertFalse(login.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    /** A refused sendCode or checkCode (r -1) shows the server's errmsg; no countdown, no login. */
    @Test
    public void refusedRepliesShowErrmsg()
    {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.rl_more_login);
        // Five digits are not blank, so they reach the server, which refuses them with an error
        // message.
        type(login, R.id.qb_login_input_phone, "12345");
        click(login, R.id.qb_login_button_code);
        waitFor(() -> alertMessage() != null);
        // The alert shows the server's errmsg text exactly as the test server sends it.
        assertEquals("请输入正确的手机号", alertMessage());
        // No countdown starts after a refusal, so the send button stays visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.qb_login_button_code).getVisibility());
        // Dismissing the alert makes alertMessage return null again, so the next waitFor only sees
        // the new alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String phone = newPhone();
        type(login, R.id.qb_login_input_phone, phone);
        click(login, R.id.qb_login_button_code);
        // Waits until the server has issued a code, so the wrong code typed next is sure to differ
        // from it.
        waitFor(() -> server.lastCode(phone) != null);
        // Picks whichever of two six-digit codes differs from the issued one: if the server sent
        // "000000" the test types "111111", otherwise "000000".
        type(login, R.id.qb_login_input_code, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        click(login, R.id.qb_login_button_add);
        waitFor(() -> alertMessage() != null);
        assertEquals("验证码错误或已过期", alertMessage());
        assertFalse(login.isFinishing());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    /** READ_PHONE_STATE granted, the SIM's number is confirmed in a dialog and phoneLogin opens the map. */
    @Test
    public void oneClickLoginWithSimNumber()
    {
        String phone = newPhone();
        // The line number carries the +86 prefix, while the confirmation dialog is expected to
        // show the bare phone.
        telephony().setLine1Number("+86" + phone);
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.phone_one_click_login_button);
        // The click asked for READ_PHONE_STATE; granting it lets the activity read the SIM's
        // number.
        answerPhonePermission(login, PackageManager.PERMISSION_GRANTED);
        assertEquals(str(R.string.text_confirm_phone_quick_login, phone), alertMessage());
        // Confirming the shown number starts phoneLogin; success shows as the activity finishing.
        confirmAlert();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(server.register(phone), UserSession.getInstance().getUserId());
        assertEquals(phone, UserSession.getInstance().getPhone());
    }

    /** Granted without a SIM number: code form. Denied: asked again. Denied for good: dialog, then app settings. */
    @Test
    public void phonePermissionAnswers()
    {
        // No line number is set on the telephony shadow here, so the grant below yields no SIM
        // number.
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.phone_one_click_login_button);
        // Granted but without a number: a tip offers the code login, and confirming it swaps the
        // one-click layout for the code form.
        answerPhonePermission(login, PackageManager.PERMISSION_GRANTED);
        assertEquals(str(R.string.tips_choose_phone_code_login), alertMessage());
        confirmAlert();
        assertEquals(View.GONE, login.findViewById(R.id.rl_phone_one_click_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_phone_code_login).getVisibility());
        // Kept to prove that the denial with a rationale, below, opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        // Revokes the grant from the first round, so the next click asks for the permission again
        // instead of going ahead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE_STATE);
        click(login, R.id.phone_one_click_login_button);
        ShadowActivity.PermissionsRequest first = shadowOf(login).getLastRequestedPermission();
        // With a rationale allowed, a denial is an ordinary refusal and the activity asks again.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);
        answerPhonePermission(login, PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = shadowOf(login).getLastRequestedPermission();
        // A different request object proves a fresh requestPermissions call rather than the same
        // pending one.
        assertNotSame(first, again);
        assertArrayEquals(new String[] { PHONE_STATE }, again.requestedPermissions);
        assertSame(before, ShadowDialog.getLatestDialog());

        // A denial while no rationale may be shown is how the platform reports "denied for good",
        // which leads to the settings dialog.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, false);
        answerPhonePermission(login, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(R.id.custom_dlg_message);
        // The message is the tips template filled with the permission's display name.
        assertEquals(str(R.string.tips_phone_permission, str(R.string.str_read_phone_state)), message.getText().toString());
        dialog.findViewById(R.id.custom_dlg_positive).performClick();
        assertEquals(str(R.string.please_open_permissions), lastToast());
        // The app details settings page is started for result and addressed by this app's package
        // URI.
        Intent settings = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.yb.loc", settings.getData().toString());
    }

    /** Answers the pending permission request the way the system does (which also ends the request). */
    private static void answerPhonePermission(LoginActivity login, int result)
    {
        // Must be called while a request is pending; the assertion checks that it asks only for
        // READ_PHONE_STATE.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[] { PHONE_STATE }, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is recorded on the application before the result is delivered, so checks the
            // activity makes while handling the result see it held; a denial keeps whatever state
            // the caller set, as in phonePermissionAnswers.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        }
        // The extras mirror the intent the system's permission screen returns.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // Delivering the result under the requestPermissions tag routes it through the activity's
        // result dispatch to onRequestPermissionsResult, as a real answer would be.
        shadowOf(login).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        // Runs whatever the handler posted, such as showing a dialog, before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest alert and runs the posted work, so the click's
     * effects are visible when this returns.
     */
    private static void confirmAlert()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow of the application's telephony service, where a test sets the SIM line number
     * before launching the activity.
     */
    private static ShadowTelephonyManager telephony()
    {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** The message of the alert on screen (the loading dialog is an AlertDialog too), or null. */
    private static String alertMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert stays the latest one, so isShowing filters it out; the ProgressDialog
        // check ignores the loading spinner shown while a request runs.
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Sets the field's text directly, without simulating key events.
     */
    private static void type(LoginActivity login, int id, String text)
    {
        ((EditText) login.findViewById(id)).setText(text);
    }
}
