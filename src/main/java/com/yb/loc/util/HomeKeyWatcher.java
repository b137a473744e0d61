/*
 * Turns the system's close-dialogs broadcast into listener calls. One receiver is registered on
 * the first setListener and stays until stop(), and the listener field can change in between.
 */
package com.yb.loc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells when the home or recent-apps key is pressed, from the system's
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast. Watching starts with setListener and ends with stop().
 */
public class HomeKeyWatcher {
	private static final String EXTRA_REASON = "reason";
	private static final String REASON_HOME_KEY = "homekey";
	private static final String REASON_RECENT_APPS = "recentapps";

	public interface HomeKeyListener {
		void onHomePressed();

		void onRecentPressed();
	}

	private final Context context;
	private HomeKeyListener listener;
	private BroadcastReceiver receiver;

	public HomeKeyWatcher(Context context) {
		this.context = context;
	}

	public void setListener(HomeKeyListener listener) {
		this.listener = listener;
		// Only the first call, or the first after stop(), registers. Later calls just swap the
		// listener, which the receiver reads again at each broadcast.
		if (null == receiver) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String reason = intent.getStringExtra(EXTRA_REASON);
					HomeKeyListener l = HomeKeyWatcher.this.listener;
					// A null listener or a broadcast without a reason is dropped, and reasons
					// other than the two keys are ignored.
					if (null == l || null == reason) {
						return;
					}
					if (REASON_HOME_KEY.equals(reason)) {
						l.onHomePressed();
					} else if (REASON_RECENT_APPS.equals(reason)) {
						l.onRecentPressed();
					}
				}
			};
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

	public void stop() {
		if (null != receiver) {
			try {
				// Any failure here is ignored. Clearing receiver afterwards lets a later
				// setListener register again.
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			receiver = null;
		}
	}
}
