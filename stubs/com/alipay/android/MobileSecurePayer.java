/*
 * Stand-in (replacement) for the payment plug-in SDK's payer, which no registry serves. Payment
 * is not rebuilt: with the plug-in installed it answers the order UNPAID (resultStatus 4000)
 * unless a test's own call has set the local billing stand-in paid
 * (standin.LocalBillingServer.setPaid); a paid answer (9000) carries the signed order back. As the
 * plug-in's does, the answer comes later, once the user has paid or given up in the plug-in
 * (ANSWER_MILLIS), after the progress that the caller shows for the running payment.
 */
package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

import standin.LocalBillingServer;

public final class MobileSecurePayer {

	/** The time the user spends in the plug-in before it answers. */
	public static final long ANSWER_MILLIS = 1000;

	/**
	 * Starts paying the signed order; the answer goes to handler as message what. Returns false
	 * when the plug-in cannot be started.
	 */
	public boolean a(String orderInfo, Handler handler, int what, Activity activity) {
		if (orderInfo == null || !MobileSecurePayHelper.installed(activity)) {
			return false;
		}
		String answer;
		if (LocalBillingServer.isPaid()) {
			answer = "resultStatus={9000};memo={};result={" + orderInfo + "}";
		} else {
			answer = "resultStatus={4000};memo={订单支付失败};result={}";
		}
		handler.sendMessageDelayed(handler.obtainMessage(what, answer), ANSWER_MILLIS);
		return true;
	}
}
