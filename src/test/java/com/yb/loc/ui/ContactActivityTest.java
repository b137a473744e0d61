/*
 * Exercises the contact list and its SOS button against the test backend. It covers adding a
 * contact through AddContactActivity, selecting and unselecting rows, the checks SOS makes before
 * sending, the dialer fallback, a failed request, a server that lost the user and the unlock popup
 * for non-VIP users. Tests that need a reload build the activity through an ActivityController and
 * call pause().resume(), after which the page shows its contacts again. row reads laid-out
 * children, so callers wait until it is non-null after each reload.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;

import java.time.Duration;
import java.util.List;

import locserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends AppTestBase
{
    private String vipUser()
    {
        String uid = login(newPhone());
        server.setVip(uid, true);
        // The session flag is set directly, with the value getMine would store, so the page sees
        // VIP at once.
        UserSession.getInstance().setVip(1); // as getMine stores it
        return uid;
    }

    /** A row of the list, once laid out. */
    private static View row(ContactActivity contacts, int position)
    {
        // Idling first lets the adapter bind after a reload; getChildAt counts attached children,
        // so it returns null while the list is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.recycleview_contact);
        return list.getChildAt(position);
    }

    /** Add a contact (empty fields stop with their toasts), it is listed, selected, and SOS reaches them. */
    @Test
    public void addContactAndSendSos()
    {
        String uid = vipUser();
        String friend = newPhone();
        String friendUid = server.register(friend);
        // setup() runs create, start and resume; the controller is kept so the test can pause and
        // resume the page later.
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity contacts = controller.get();
        // A new user has no contacts, so the empty view appears once the first load has answered.
        waitFor(() -> contacts.findViewById(R.id.tv_empty_contact).getVisibility() == View.VISIBLE);

        click(contacts, R.id.layout_add_contact);
        Intent next = nextStarted();
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());
        AddContactActivity add = launch(AddContactActivity.class, next);
        // With both fields empty, the name is checked first.
        click(add, R.id.btn_add_contact_save);
        assertEquals(str(R.string.please_input_contact_name), lastToast());
        ((EditText) add.findViewById(R.id.et_contact_name)).setText("妈妈");
        click(add, R.id.btn_add_contact_save);
        assertEquals(str(R.string.please_input_contact_phone), lastToast());
        ((EditText) add.findViewById(R.id.et_contact_phone)).setText(friend);
        click(add, R.id.btn_add_contact_save);
        // The page finishes only after the save has been answered.
        waitFor(add::isFinishing);
        assertEquals(1, ((List<?>) server.userInfo(uid).get("contacts")).size());

        controller.pause().resume(); // back from AddContactActivity
        waitFor(() -> row(contacts, 0) != null);
        assertEquals("妈妈", text(row(contacts, 0), R.id.tv_contact_user_name));
        assertEquals(friend, text(row(contacts, 0), R.id.tv_contact_user_phone));
        // Tapping the row toggles its check, and the checked contact is the one SOS goes to.
        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        assertTrue(row(contacts, 0).findViewById(R.id.iv_contact_check).isSelected());
        click(contacts, R.id.layout_police);
        // The toast names the contact, and the friend, a registered user, gets one sos_received
        // entry.
        waitFor(() -> "求救信息已发送给妈妈".equals(lastToast()));
        assertEquals(1, ((List<?>) server.userInfo(friendUid).get("sos_received")).size());
    }

    /** SOS checks in order: no contacts, no selection (a second tap unselects), then -2 opens the dialer. */
    @Test
    public void sosPaths() throws Exception
    {
        String uid = vipUser();
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity contacts = controller.get();
        waitFor(() -> contacts.findViewById(R.id.tv_empty_contact).getVisibility() == View.VISIBLE);
        click(contacts, R.id.layout_police);
        assertEquals(str(R.string.tips_no_contact), lastToast());

        String stranger = newPhone(); // not a user of the app
        // The contact is added straight through the API, so the page must reload before it shows.
        api("addContact", "uid", uid, "name", "老王", "phone", stranger);
        controller.pause().resume();
        waitFor(() -> row(contacts, 0) != null);
        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        // A second tap unselects the row, so SOS stops at the no-selection check.
        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        assertFalse(row(contacts, 0).findViewById(R.id.iv_contact_check).isSelected());
        click(contacts, R.id.layout_police);
        assertEquals(str(R.string.tips_no_select_contact), lastToast());

        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        // For a phone that is not a user, the server answers -2 and the page opens the dialer.
        click(contacts, R.id.layout_police);
        // The intent starts after the asynchronous reply, hence the poll.
        Intent dial = waitForStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + stranger, dial.getDataString());
    }

    /**
     * A reload checks nothing and drops the old pick; a failed SOS says so; a reload the server
     * answers with -1 (it no longer knows the user) empties the list, so SOS finds no contact.
     */
    @Test
    public void reloadDropsStalePickAndFailuresShow() throws Exception
    {
        String uid = vipUser();
        api("addContact", "uid", uid, "name", "老王", "phone", newPhone());
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity contacts = controller.get();
        waitFor(() -> row(contacts, 0) != null);
        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        // The reload replaces the list, and the old selection is not carried over.
        controller.pause().resume();
        settle();
        assertFalse(row(contacts, 0).findViewById(R.id.iv_contact_check).isSelected());
        click(contacts, R.id.layout_police);
        assertEquals(str(R.string.tips_no_select_contact), lastToast());

        // Reselecting means the failure path is reached rather than the selection check.
        row(contacts, 0).findViewById(R.id.ll_contact).performClick();
        int port = server.port();
        // With the server stopped, the SOS request fails and the page shows tips_request_failed.
        server.stop();
        click(contacts, R.id.layout_police);
        waitFor(() -> str(R.string.tips_request_failed).equals(lastToast()));

        // A fresh server on the same port is reachable at the app's base URL but does not know the
        // user, so the reload gets -1 and the list empties.
        server = BackendServer.start(port);
        controller.pause().resume();
        waitFor(() -> contacts.findViewById(R.id.tv_empty_contact).getVisibility() == View.VISIBLE);
        click(contacts, R.id.layout_police);
        assertEquals(str(R.string.tips_no_contact), lastToast());
    }

    /** Without VIP, SOS offers the unlock popup; its button opens BuyActivity. */
    @Test
    public void nonVipSosOffersUnlock()
    {
        // The user is logged in without VIP, so SOS shows the popup instead of sending.
        login(newPhone());
        ContactActivity contacts = launch(ContactActivity.class);
        click(contacts, R.id.layout_police);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(str(R.string.text_unlock_get_sos), text(popup.findViewById(R.id.qb_unlock_pop_msg), 0));
        // The unlock button starts BuyActivity and dismisses the popup.
        popup.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(popup.isShowing());
    }

    private static Intent waitForStarted()
    {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent the poll saw, because calling
        // nextStarted again afterwards could return another intent or null.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }
}
