package com.yb.loc.util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Single-shot location requests for the main screen. One client is kept until destroy().
 */
public class LocationHelper {
	private static AMapLocationClient client;

	/**
	 * Asks for one fix; listener gets it (or the error) once. A later call replaces the listener.
	 */
	public static synchronized void requestLocation(AMapLocationListener listener, Context context) {
		if (null == client) {
			client = new AMapLocationClient(context.getApplicationContext());
		}
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setOnceLocation(true);
		client.setLocationOption(option);
		client.setLocationListener(listener);
		client.startLocation();
	}

	public static synchronized void stopLocation() {
		if (null != client) {
			client.stopLocation();
		}
	}

	public static synchronized void destroy() {
		if (null != client) {
			client.stopLocation();
			client.onDestroy();
			client = null;
		}
	}
}
