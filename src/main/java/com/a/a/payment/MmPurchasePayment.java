/*
 * Runs a purchase through the Purchase SDK and reports the outcome. pay keeps the context, detail
 * and listener, then, on first use, shows a progress message and passes the APPID and APPKEY
 * params to the SDK; later calls go straight to the purchase call with the PAYCODE param.
 * onInitFinish marks the SDK ready and issues that purchase call. onBillingFinish maps the result
 * code to success or failure, tells the listener and records the transaction status with
 * PaymentResultManager. The remaining callbacks only log or do nothing.
 */
package com.a.a.payment;

import android.content.Context;

import java.util.HashMap;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentResultManager;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import com.alvanex.Logger;

public final class MmPurchasePayment extends BasePayment implements
		OnPurchaseListener {

	private PayResult paymentDetail;

	private Context context;

	private PaymentContext paymentContext;

	/**
	 * Static, so it is shared by every instance: once one instance has finished init, later
	 * instances skip the APPID and APPKEY step.
	 */
	private static boolean hasInited = false;

	private ChannelHelper.PaymentListener listener;

	@Override
	public void onAfterApply() {

	}

	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int code, HashMap info) {
		Logger.d(AndroidUtils.getLogName(getClass()), "billing finish, status code = " + code);
		String result = "";
		String strorderid = null;
		String transactionStatus = "1";
		switch (code) {
		// Only codes 102 and 104 count as success; every other code goes to the failure branch.
		case 102:
		case 104:
			result = "订购结果：订购成功。";

			// The info fields only extend the logged text; of them, only OrderId is kept, as the
			// order id sent with the transaction.
			if (info != null) {
				String LeftDay = (String) info.get("LeftDay");
				if (LeftDay != null && LeftDay.trim().length() != 0) {
					result += ",剩余时间 :" + LeftDay;
				}
				String OrderId = (String) info
						.get("OrderId");
				if (OrderId != null && OrderId.trim().length() != 0) {
					result += ",OrderID:" + OrderId;
					strorderid = OrderId;
				}
				String Paycode = (String) info.get("Paycode");
				if (Paycode != null && Paycode.trim().length() != 0) {
					result += ",Paycode:" + Paycode;
				}
				String TradeID = (String) info.get("TradeID");
				if (TradeID != null && TradeID.trim().length() != 0) {
					result += ",tradeID:" + TradeID;
				}
				String ORDERTYPE = (String) info
						.get("OrderType");
				if (ORDERTYPE != null && ORDERTYPE.trim().length() != 0) {
					result += ",ORDERTYPE:" + ORDERTYPE;
				}
			}

			if (listener != null) {
				if (paymentDetail != null) {
					listener.onSuccess(paymentDetail);
				}

			}
			// "3" is the success status and "1" the failure status passed to
			// processPaymentTransaction below.
			transactionStatus = "3";
			break;

		default:
			paymentContext.sendUIMessage(PaymentContext.HIDE_PROGRESS,
					null);

			// on failure the reason text is reported in place of the order id
			strorderid = Purchase.getReason(code);
			result = "订购结果：" + strorderid;

			if (listener != null) {
				listener.onFail(result, paymentDetail);
			}
			transactionStatus = "1";

		}

		// Runs for both branches, so every billing result is recorded once with its status and
		// order id, or with the reason text on failure.
		PaymentResultManager
				.getInstance(context)
				.processPaymentTransaction(transactionStatus, paymentDetail, paymentContext.getBilling(), strorderid);
		Logger.d(AndroidUtils.getLogName(getClass()), result);
	}

	@Override
	public void onInitFinish(int code) {
		// hasInited is set and the purchase call is made whatever the init code is; the code only
		// affects the logged text.
		String result = "初始化结果：" + Purchase.getReason(code);
		Logger.d(AndroidUtils.getLogName(getClass()), result);

		hasInited = true;

		paymentContext.sendUIMessage(PaymentContext.HIDE_PROGRESS, null);

		try {
			// Continues the pay call that triggered init, using the PAYCODE of the detail stored
			// by pay.
			Purchase.cI().a(context,
					paymentDetail.getParam("PAYCODE"), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueryFinish(int code, HashMap info) {
		// Only logs; no listener is called and no state changes.
		Logger.d(AndroidUtils.getLogName(getClass()), "license finish, status code = " + code);
		String result = "查询成功,该商品已购买";
		switch (code) {
		case 101:
			String LeftDay = (String) info.get("LeftDay");
			if (LeftDay != null && LeftDay.trim().length() != 0) {
				result += ",剩余时间 ： " + LeftDay;
			}
			String OrderId = (String) info.get("OrderId");
			if (OrderId != null && OrderId.trim().length() != 0) {
				result += ",OrderID ： " + OrderId;
			}
			break;

		default:
			result = "查询结果：" + Purchase.getReason(code);
			break;
		}
		Logger.d(AndroidUtils.getLogName(getClass()), result);
	}

	@Override
	public void onUnsubscribeFinish(int code) {

	}

	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public boolean forceNetwork() {
		return false;
	}

	@Override
	public void pay(PaymentContext paymentContext, PayResult paymentDetail,
			ChannelHelper.PaymentListener listener) {
		this.paymentContext = paymentContext;
		this.context = paymentContext.getContext();
		this.paymentDetail = paymentDetail;

		this.listener = listener;

		Purchase purchase = Purchase
				.cI();
		// The progress message shown here is hidden in onInitFinish.
		if (!hasInited) {
			paymentContext.sendUIMessage(
					PaymentContext.SHOW_PROGRESS, "正在初始化，请稍候");
			try {
				Purchase.l(
						paymentDetail.getParam("APPID"),
						paymentDetail.getParam("APPKEY"));
				purchase.a(paymentContext.getContext(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				purchase
						.a(paymentContext.getContext(),
								paymentDetail.getParam("PAYCODE"), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public int getPaymentType() {
		return 6;
	}

}
