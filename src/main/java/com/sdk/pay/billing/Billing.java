package com.sdk.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing requests to the billing server.
 */
public final class Billing {

	private Billing() {
	}

	/**
	 * Told when the server has given a billing its order id, or could not.
	 */
	public interface BillingListener {

		void requestBillingComplete(JSONObject billing) throws JSONException;

		void requestBillingError(Exception e);
	}
}
