package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvanex.Logger;
import com.alvanex.PayPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records how each payment ended and reports the billing's state to the billing server.
 */
public final class PaymentResultManager {

	/** processPaymentTransaction status of a failed payment. */
	public static final String STATUS_FAIL = "1";
	/** processPaymentTransaction status of a paid payment. */
	public static final String STATUS_SUCCESS = "3";

	private static PaymentResultManager instance;

	private Context context;

	private PaymentResultManager() {
	}

	public static synchronized PaymentResultManager getInstance(Context context) {
		if (instance == null) {
			instance = new PaymentResultManager();
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Records the payment under the billing's order id in the payment records, counts a paid
	 * product in the payment results, and uploads the billing's state: complete with the price
	 * paid, or failed with the note.
	 * 
	 * @param note
	 *            the channel's order id on success, the reason on failure
	 */
	public void processPaymentTransaction(String status, PayResult result, JSONObject billing,
			String note) {
		boolean paid = STATUS_SUCCESS.equals(status);
		try {
			String product = billing.optString("productname");
			JSONObject record = new JSONObject();
			record.put("status", status);
			record.put("price", result.getPrice());
			record.put("paymenttype", billing.optInt("paymenttype"));
			record.put("productname", product);
			record.put("note", note == null ? "" : note);
			record.put("time", System.currentTimeMillis());
			PayPreferences prefs = PayPreferences.getInstance(context);
			prefs.getPaymentRecords().edit().putString(billing.getString("orderid"), record.toString())
					.commit();
			if (paid) {
				SharedPreferences results = prefs.getPaymentResults();
				results.edit().putInt(product, results.getInt(product, 0) + 1).commit();
				BillingManager.getInstance(context).updateBillingClientState(billing,
						BillingManager.BILLING_STATE_COMPLETE, result.getPrice());
			} else {
				BillingManager.getInstance(context).updateBillingClientState(billing,
						BillingManager.BILLING_STATE_PAY_FAIL, note);
			}
		} catch (JSONException e) {
			Logger.w(AndroidUtils.getLogName(getClass()), "Billing without orderid:" + e);
		}
	}
}
