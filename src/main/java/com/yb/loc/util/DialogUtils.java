package com.yb.loc.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.yb.loc.R;
import com.yb.loc.view.LoadingDialogHelper;

public class DialogUtils {
	/**
	 * The toast of showToast(ctx, msg, durationMs). Each call replaces the previous one, so a
	 * repeated caller never queues a backlog of toasts.
	 */
	private static Toast timedToast;

	public static void showShortToast(Context context, String msg) {
		try {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows msg as a toast that is cancelled after durationMs milliseconds.
	 */
	public static void showToast(Context context, String msg, int durationMs) {
		try {
			if (null != timedToast) {
				timedToast.cancel();
			}
			final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			timedToast = toast;
			toast.show();
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			}, durationMs);
		} catch (Exception e) {
		}
	}

	/**
	 * Dismisses the loading dialog of LoadingDialogHelper, then shows msg as a short toast.
	 */
	public static void showToastAndHideLoading(Context context, String msg) {
		LoadingDialogHelper.dismiss();
		showShortToast(context, msg);
	}

	public static void showAlertDialog(Context context, String msg) {
		showAlertDialogWithClick(context, msg, null);
	}

	/**
	 * An alert with one confirm button. The button closes the dialog and then runs listener, which
	 * gets a null view. Dismissing the dialog by back does not run it.
	 */
	public static void showAlertDialogWithClick(Context context, String msg, View.OnClickListener listener) {
		try {
			new AlertDialog.Builder(context)
					.setMessage(msg)
					.setPositiveButton(R.string.text_confirm, dismissThen(listener))
					.show();
		} catch (Exception e) {
		}
	}

	/**
	 * A confirm / cancel dialog. Each button closes the dialog and runs its listener (with a null
	 * view). Either listener may be null.
	 */
	public static void showConfirmDialog(Context context, String msg, View.OnClickListener onOk, View.OnClickListener onCancel) {
		try {
			new AlertDialog.Builder(context)
					.setMessage(msg)
					.setPositiveButton(R.string.text_confirm, dismissThen(onOk))
					.setNegativeButton(android.R.string.cancel, dismissThen(onCancel))
					.show();
		} catch (Exception e) {
		}
	}

	/**
	 * A button listener that closes the dialog and then runs listener, if any, with a null view.
	 */
	private static DialogInterface.OnClickListener dismissThen(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (null != listener) {
					listener.onClick(null);
				}
			}
		};
	}

	/**
	 * Returns {width, height} of the display in pixels.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
