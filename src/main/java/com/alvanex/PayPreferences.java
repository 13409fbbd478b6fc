/*
 * Returns named SharedPreferences stores for the app, each opened in private mode. getInstance
 * saves the given context in a static field, which the instance getters and the constructor use.
 * The first getInstance call builds the singleton, and building it writes a default
 * customer-service message into the common-messages store when none is saved. getMMSMSInitInfo and
 * getSetting are static and use the context passed to them instead.
 */
package com.alvanex;

import android.content.Context;
import android.content.SharedPreferences;

public final class PayPreferences {
	public static final String TOTALPAY_RESULTS_EXTRA = "TOTALPAY_RESULTS_EXTRA";
	public static final String TOTALPAY_RESULTS = "TP_RESULTS";
	public static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";
	public static final String TP_MMSMS_INIT = "TP_MMSMS_INIT";
	public static final String TP_SETTING = "TP_SETTING";
	private static final String TP_BILLINGS = "TP_BILLINGS";
	public static final String TP_SHARED_PREFS_COMMON_MSGS = "TP_COMMON_MSGS";
	public static final String TP_MSG_COSTOM_SERVICE = "tp_msg_costom_service";

	private static PayPreferences instance;
	private static Context mContext = null;

	/**
	 * Each call replaces mContext, even when the instance already exists, so later instance
	 * getters use the most recent context. The assignment has to come before construction because
	 * the constructor reads mContext.
	 */
	public static PayPreferences getInstance(Context context) {
		PayPreferences.mContext = context;
		if (instance == null) {
			instance = new PayPreferences();
		}
		return instance;
	}

	public final SharedPreferences getBillings() {
		return mContext.getApplicationContext().getSharedPreferences(
				TP_BILLINGS,
				Context.MODE_PRIVATE);
	}

	/**
	 * Unlike the other getters, this one opens the store on mContext itself and not on its
	 * application context.
	 */
	public final SharedPreferences getCommonMsgs() {
		return mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS,
				Context.MODE_PRIVATE);
	}

	public final SharedPreferences getExtraPaymentResults() {
		return mContext.getApplicationContext().getSharedPreferences(
				TOTALPAY_RESULTS_EXTRA, Context.MODE_PRIVATE);
	}

	public final SharedPreferences getPaymentRecords() {
		return mContext.getApplicationContext().getSharedPreferences(
				TP_PAYMENT_RECORD,
				Context.MODE_PRIVATE);
	}

	public final SharedPreferences getPaymentResults() {
		return mContext.getApplicationContext().getSharedPreferences(
				TOTALPAY_RESULTS,
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences getMMSMSInitInfo(Context context) {
		return context.getApplicationContext().getSharedPreferences(
				TP_MMSMS_INIT, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSetting(Context context) {
		return context.getApplicationContext().getSharedPreferences(
				TP_SETTING,
				Context.MODE_PRIVATE);
	}

	/**
	 * Runs once, on the first getInstance call.
	 */
	private PayPreferences() {
		SharedPreferences share = mContext
				.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS,
						Context.MODE_PRIVATE);
		// A missing key reads as "", so the default is stored whether the message is absent or
		// blank; commit writes it before the constructor returns.
		String msg = share.getString(TP_MSG_COSTOM_SERVICE, "");

		// store the default customer service message on first use
		if (msg.equals(""))
			mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS,
					Context.MODE_PRIVATE)
					.edit()
					.putString(
							TP_MSG_COSTOM_SERVICE,
							"如您对本次结果产生疑问，或支付后未正常获得功能，请致电：010-55501234-100").commit();
	}
}
