/*
 * Feeds battery changes into the shared UserSession so later location uploads carry the newest
 * percentage, and lets one registered listener react on screen.
 */
package com.yb.loc.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.yb.loc.data.UserSession;
import com.yb.loc.model.AvatarInfo;

/**
 * Turns ACTION_BATTERY_CHANGED into a percentage, stores it in the session and on the user's own
 * avatar entry, then tells the listener.
 */
public class BatteryChangeReceiver extends BroadcastReceiver {
	public interface BatteryListener {
		void onBatteryChanged(int battery);
	}

	private BatteryListener listener;

	public void setListener(BatteryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == intent || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			return;
		}
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// A missing level (default -1) or a zero scale would give a wrong percentage or a division
		// by zero, so such intents are dropped.
		if (level < 0 || scale <= 0) {
			return;
		}
		// Integer division rounds down: level 45 of scale 50 gives 45*100/50 = 90, and level 1 of
		// scale 3 gives 33.
		int battery = level * 100 / scale;
		UserSession.getInstance().setBattery(battery);
		for (AvatarInfo avatar : UserSession.getInstance().getLocationList()) {
			if (avatar.isSelf()) {
				avatar.setBattery(battery);
			}
		}
		if (null != listener) {
			listener.onBatteryChanged(battery);
		}
	}
}
