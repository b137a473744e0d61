/*
 * Checks that the customer service screen fills its email and QQ fields from the backend reply and
 * shows its own title.
 */
package com.yb.loc.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest extends AppTestBase
{
    /** The email and qq come from getKefu. */
    @Test
    public void showsEmailAndQqFromBackend()
    {
        login(newPhone());
        ServiceActivity service = launch(ServiceActivity.class);
        TextView email = (TextView) service.findViewById(R.id.tv_customer_email);
        TextView qq = (TextView) service.findViewById(R.id.tv_customer_qq);
        // Only the email is polled. Once it is set, the QQ text from the same reply is expected to
        // be there as well.
        waitFor(() -> "service@yb-loc.example".equals(email.getText().toString()));
        assertEquals("800012345", qq.getText().toString());
        assertEquals(str(R.string.title_custom_service), ((TextView) service.findViewById(R.id.title_name)).getText().toString());
    }
}
