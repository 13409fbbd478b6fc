package com.a.a.payment;

import android.content.Intent;

import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;
import me.gall.totalpay.android.PaymentContext;

/**
 * A payment channel: pays one billing and tells the listener how it ended.
 */
public abstract class BasePayment {

	public abstract void pay(PaymentContext paymentContext, PayResult paymentDetail,
			ChannelHelper.PaymentListener listener);

	/** Returns true when the channel handled the back key itself. */
	public abstract boolean onBack();

	/** Whether the channel cannot pay without a network. */
	public abstract boolean forceNetwork();

	/** The billing's paymenttype of this channel. */
	public abstract int getPaymentType();

	/** The paying activity resumed. */
	public void onResume() {
	}

	/** An activity the channel started returned its result. */
	public void onResult(Intent data) {
	}
}
