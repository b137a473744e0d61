package com.yb.loc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.LocationHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import locserver.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the backend replacement runs in this process on the port that
 * R.string.api_base_url names, and replies reach the screens through the main looper.
 */
public abstract class AppTestBase
{
    /** The device's geocoder (as a test's shadow): every point lies on the street that street(lat) names. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder
    {
        @Implementation
        protected static boolean isPresent()
        {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max)
        {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, street(lat));
            return Collections.singletonList(address);
        }
    }

    /** The street StreetGeocoder gives for a latitude. */
    protected static String street(double lat)
    {
        return String.format(Locale.ROOT, "纬%.4f路", lat);
    }

    protected static BackendServer server;
    private static int phoneSeq = 0;

    /** Each test gets a fresh backend, so no test sees another's users or settings. */
    @Before
    public void startServer() throws Exception
    {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        server = BackendServer.start(Uri.parse(base).getPort());
    }

    /** The location client outlives a screen that a test leaves open; the server is stopped. */
    @After
    public void stopServer()
    {
        LocationHelper.destroy();
        server.stop();
    }

    /** A phone number no other test has used in this run. */
    protected static String newPhone()
    {
        return String.format("139%08d", ++phoneSeq + (int) (System.nanoTime() % 1000) * 10000);
    }

    /** Registers a phone with the backend and stores it as the logged-in session, as a login does. */
    protected static String login(String phone)
    {
        String uid = server.register(phone);
        UserSession.getInstance().setUserId(uid);
        UserSession.getInstance().setPhone(phone);
        return uid;
    }

    /** Runs the main looper until the condition holds (replies come from xUtils' threads); 8 s at most. */
    protected static void waitFor(Callable<Boolean> condition)
    {
        long end = System.currentTimeMillis() + 8000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets pending requests finish: runs the main looper for a while. */
    protected static void settle()
    {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the screen, as the system does for startActivity. */
    protected static <T extends Activity> T launch(Class<T> type)
    {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The same for a screen started with that intent. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Taps the activity's view with that id and runs the main looper. */
    protected static void click(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started, or null. */
    protected static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of the latest toast, or null. */
    protected static String lastToast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The app's string resource, formatted with args. */
    protected static String str(int id, Object... args)
    {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Posts one backend call as the app does (form fields in key, value order); returns the reply. */
    protected static JSONObject api(String method, String... keysAndValues) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(str(R.string.api_base_url) + "/api/" + method).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The text of a TextView: the one with that id under view, or view itself for id 0. */
    protected static String text(View view, int id)
    {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    /** The text of the activity's TextView with that id. */
    protected static String text(Activity activity, int id)
    {
        return text(activity.findViewById(id), 0);
    }

    /** Taps the wheel's row that lies rows away from its current item (negative: above it). */
    protected static void tapRow(WheelView wheel, int rows)
    {
        float y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
