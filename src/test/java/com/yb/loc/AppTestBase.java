package com.yb.loc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.yb.loc.data.UserSession;
import com.yb.loc.util.LocationHelper;

import java.util.concurrent.Callable;

import locserver.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the backend replacement runs in this process on the port that
 * R.string.api_base_url names, and replies reach the screens through the main looper.
 */
public abstract class AppTestBase
{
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

    protected static <T extends Activity> T launch(Class<T> type)
    {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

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

    protected static String lastToast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String str(int id, Object... args)
    {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
