package com.yb.loc.getui;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.yb.loc.data.UserSession;

/**
 * Receives the push client id and sends it to the backend with the user's id. Before login the
 * upload waits for LoginActivity's own uploadClientId.
 */
public class GetuiIntentService extends GTIntentService {
	@Override
	public void onReceiveClientId(Context context, String clientId) {
		UserSession.getInstance().setClientId(clientId);
		UserSession.getInstance().uploadClientId();
	}
}
