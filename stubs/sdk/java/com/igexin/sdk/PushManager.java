// Stand-in for the Getui push SDK's PushManager: makes one client id per install (kept in
// SharedPreferences) and hands it to the app's registered GTIntentService; no push server.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    /** Intent extra carrying the client id to the GTIntentService. */
    public static final String EXTRA_CLIENT_ID = "com.igexin.sdk.CLIENT_ID";
    static final String PREFS = "igexin_push";
    static final String KEY_CID = "cid";

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Makes the client id if needed and starts the given push service (if any). */
    public void initialize(Context context, Class<?> serviceClass) {
        clientId(context);
        if (serviceClass != null) {
            start(context, new Intent(context, serviceClass));
        }
    }

    /** Starts {@code serviceClass} with the client id, which reaches its onReceiveClientId. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        if (serviceClass == null) {
            return;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_CLIENT_ID, clientId(context));
        start(context, intent);
    }

    /** This install's client id: 32 hex digits, made once. */
    static synchronized String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cid = prefs.getString(KEY_CID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CID, cid).apply();
        }
        return cid;
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // Background start not allowed, or the service is not declared: no push then.
        }
    }
}
