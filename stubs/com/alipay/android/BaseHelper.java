/*
 * Stand-in (replacement) for the payment plug-in SDK's dialog helper, which no registry serves:
 * a progress dialog and an alert.
 */
package com.alipay.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public final class BaseHelper {

	private BaseHelper() {
	}

	/** Shows a progress dialog. */
	public static ProgressDialog a(Context context, String title, String message, boolean indeterminate) {
		return ProgressDialog.show(context, title, message, indeterminate);
	}

	/** Shows an alert with an OK button. */
	public static void a(Activity activity, String title, String message, int icon) {
		new AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
