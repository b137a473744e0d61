/*
 * Shows and dismisses one static, non-cancelable spinner dialog with a custom layout on a
 * transparent background. show dismisses any held dialog first, so each call builds a new dialog
 * for the given context; exceptions in both methods are swallowed.
 */
package com.yb.loc.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.yb.loc.R;

public class LoadingDialogHelper {
	static ProgressDialog dialog;

	public static void show(Context context) {
		try {
			dismiss();
			if (null == dialog) {
				dialog = new ProgressDialog(context);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
			dialog.setContentView(R.layout.custom_progressdialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
		} catch (Exception e) {
		}
	}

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
