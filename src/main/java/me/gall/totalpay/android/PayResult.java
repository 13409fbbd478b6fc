package me.gall.totalpay.android;

import org.json.JSONObject;

/**
 * One payment's detail: the channel's parameters (pay codes, keys, the carrier) and the price in
 * fen.
 */
public class PayResult {

	private final JSONObject params;

	private final int price;

	public PayResult(JSONObject params, int price) {
		this.params = params;
		this.price = price;
	}

	/** The channel's parameter of that name, or null. */
	public String getParam(String key) {
		return params.optString(key, null);
	}

	/** The price in fen. */
	public int getPrice() {
		return price;
	}

	/** The carrier the channel bills through (AndroidUtils' carrier codes), 0 for any. */
	public int getCarrier() {
		return params.optInt("carrier", 0);
	}
}
