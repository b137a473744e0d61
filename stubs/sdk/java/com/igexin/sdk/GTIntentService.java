// Stand-in for the Getui push SDK's GTIntentService: the app's receiver of push events; here only
// the client id, delivered by PushManager through the start intent.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GTIntentService extends Service {

    public abstract void onReceiveClientId(Context context, String clientId);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cid = intent == null ? null : intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
        if (cid != null) {
            onReceiveClientId(this, cid);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
