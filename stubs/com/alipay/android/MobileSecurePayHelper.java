/*
 * Stand-in (replacement) for the payment plug-in SDK's installer helper, which no registry
 * serves. It reports whether the plug-in app is installed; it carries no plug-in to install, so
 * when the plug-in is missing the install is cancelled.
 */
package com.alipay.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.a.a.payment.AlipayPayment;

public final class MobileSecurePayHelper {

	/** The plug-in app's package. */
	static final String PLUGIN_PACKAGE = "com.alipay.android.app";

	private final Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	/** Tells the listener whether the plug-in is there. */
	public void a(AlipayPayment.AlipayInstallListener listener) {
		if (s()) {
			listener.installed();
		} else {
			listener.cancel();
		}
	}

	/** Whether the plug-in is installed. */
	public boolean s() {
		return installed(context);
	}

	static boolean installed(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
