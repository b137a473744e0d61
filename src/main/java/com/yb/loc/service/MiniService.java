/*
 * Asks the AMap client for repeated location fixes from onCreate until onDestroy. Each successful
 * fix is written to the shared UserSession, uploaded through it, and then broadcast inside this
 * app's package with lat, lng and address extras. Failed fixes are dropped without notice.
 * START_STICKY asks the system to recreate the service if it is killed, which runs onCreate again
 * and restarts the updates.
 */
package com.yb.loc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.yb.loc.data.UserSession;

/**
 * Keeps the user's position fresh while it runs: a fix every INTERVAL_MS is stored in the
 * session, uploaded, and broadcast with the action MiniService's canonical class name and the
 * extras lat, lng (double) and address (String). Started by AppUtils.markLocationReady.
 */
public class MiniService extends Service {
	/**
	 * One minute in milliseconds: 60 × 1000 = 60000.
	 */
	private static final long INTERVAL_MS = 60 * 1000;

	private AMapLocationClient client;

	@Override
	public void onCreate() {
		super.onCreate();
		AMapLocationClientOption option = new AMapLocationClientOption();
		// Continuous mode; a single-fix mode would ignore the interval.
		option.setOnceLocation(false);
		option.setInterval(INTERVAL_MS);
		client = new AMapLocationClient(getApplicationContext());
		client.setLocationOption(option);
		client.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				// A null fix or any error code ends here, so the session keeps its last good
				// position.
				if (null == location || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
					return;
				}
				UserSession session = UserSession.getInstance();
				session.setLatitude(location.getLatitude());
				session.setLongitude(location.getLongitude());
				session.setAddress(location.getAddress());
				session.uploadLocation();

				Intent intent = new Intent(MiniService.class.getCanonicalName());
				// Limits delivery to receivers in this app's own package.
				intent.setPackage(getPackageName());
				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lng", location.getLongitude());
				intent.putExtra("address", location.getAddress());
				sendBroadcast(intent);
			}
		});
		client.startLocation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Setting the field to null after release turns a second call into a no-op.
		if (null != client) {
			client.stopLocation();
			client.onDestroy();
			client = null;
		}
		super.onDestroy();
	}
}
