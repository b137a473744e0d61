package com.yb.loc.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service class handed to PushManager.initialize; the push SDK runs its connection in it.
 * Nothing binds to it.
 */
public class GetuiPushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
