/*
 * Exercises the settings screen against the test backend. The privacy and payment rows start
 * WebActivity, which shows the matching title and loads a page under api_base_url. The tests also
 * cover the current version label, the update check and logout. The update check compares the
 * backend's latest version with the app's 1.0.0. A newer version brings an alert with its notes,
 * and confirming it starts ACTION_VIEW on the download link. An older version only toasts the
 * up-to-date text.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTestBase
{
    /** Policy pages in WebActivity, version text, an up-to-date check, logout back to the login screen. */
    @Test
    public void pagesVersionUpdateAndLogout()
    {
        login(newPhone());
        SettingActivity setting = launch(SettingActivity.class);
        String base = str(R.string.api_base_url);
        openPage(setting, R.id.qb_setting_privacy, R.string.text_privacy_policy, base + "/page/privacy");
        openPage(setting, R.id.qb_setting_agreement, R.string.text_payment_agreement, base + "/page/payment");
        assertEquals("(" + str(R.string.text_cur_version) + "1.0.0)", text(setting, R.id.tv_cur_version));

        click(setting, R.id.qb_setting_check_update);
        waitFor(() -> str(R.string.text_update_latest).equals(lastToast()));

        // Logout must clear the session and restart at LoginActivity in a new task that clears the
        // back stack, so back cannot return to settings.
        click(setting, R.id.qb_setting_logout);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertTrue(setting.isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    /** A newer version is offered with its notes and confirm opens its download; an older one counts as up to date. */
    @Test
    public void updateCheckOffersOnlyNewerVersions()
    {
        login(newPhone());
        SettingActivity setting = launch(SettingActivity.class);
        server.setLatestVersion("1.0.1", "http://dl.example/yb.apk", "修复问题");
        click(setting, R.id.qb_setting_check_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the new-version string formatted with "1.0.1", then a newline, then the
        // notes exactly as the backend sent them.
        assertEquals(str(R.string.text_update_new, "1.0.1") + "\n修复问题", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://dl.example/yb.apk", download.getDataString());

        // 0.9.12 is older than 1.0.0 because its first part, 0, is below 1. Its larger later parts
        // must not make it count as newer.
        server.setLatestVersion("0.9.12", "http://dl.example/old.apk", "");
        click(setting, R.id.qb_setting_check_update);
        waitFor(() -> str(R.string.text_update_latest).equals(lastToast()));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog(); // no new offer, only the loading dialog
        assertTrue(last == offer || last instanceof ProgressDialog);
    }

    /**
     * Clicks a row and checks that the started intent targets WebActivity. It then launches that
     * same intent, so the title and the loaded URL come from what the settings screen put into it.
     */
    private static void openPage(SettingActivity setting, int row, int title, String url)
    {
        click(setting, row);
        Intent page = nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        WebActivity web = launch(WebActivity.class, page);
        assertEquals(str(title), text(web, R.id.title_name));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
    }
}
