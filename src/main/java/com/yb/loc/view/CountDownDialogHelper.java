/*
 * Shows a single non-cancelable dialog with a message and a countdown view, held in a static field
 * so dismiss can close it from anywhere. show dismisses any held dialog first, so each call builds
 * a new dialog for the given context, then wires the listener and starts the countdown.
 */
package com.yb.loc.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.yb.loc.R;

public class CountDownDialogHelper {
	static ProgressDialog dialog;
	public static void show(Context context,String msg,  CountDownProgress.CountDownListener listener) {
		try {
			dismiss();
			if (null == dialog) {
				dialog = new ProgressDialog(context);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
			// The custom layout is set after show(), once the dialog has built its window.
			dialog.setContentView(R.layout.countdown_progressdialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			TextView countDownMsg = dialog.findViewById(R.id.countDownMsg);
			countDownMsg.setText(msg);
			CountDownProgress countDownProgress = dialog.findViewById(R.id.countDownProgress);
			// With a null listener the countdown still starts, using whatever listener the view
			// already has.
			if (null != listener){
				countDownProgress.setCountDownListener(listener);
			}
			countDownProgress.startCountDown();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Clearing the field makes the next show build a new dialog; with no held dialog nothing
	 * happens.
	 */
	public static void dismiss() {
		try {
			if (null != dialog) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}
	}
}
