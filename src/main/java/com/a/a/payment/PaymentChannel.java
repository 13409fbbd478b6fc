package com.a.a.payment;

import com.sdk.pay.billing.Billing;

/**
 * A payment channel that first gets the billing's order id from the billing server.
 */
public abstract class PaymentChannel extends BasePayment implements Billing.BillingListener {
}
