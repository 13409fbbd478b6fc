/*
 * Runs one payment through a secure-pay plugin. pay stores the context, billing and listener, then
 * hands the plugin helper a listener whose installed callback asks the billing manager for an
 * order id. requestBillingComplete takes the returned orderid, builds a quoted key=value order
 * string, signs it with the rsa_private parameter and appends the URL-encoded signature and sign
 * type before passing it, with mHandler, to the payer. mHandler shows a progress dialog and, on a
 * what==1 message, reads resultStatus from the result text and reports success or failure to the
 * listener. If installation is started instead, onResume checks the helper again when the activity
 * returns.
 */
package com.a.a.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;

import com.alvanex.Logger;

import java.net.URLEncoder;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.ChannelHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlipayPayment extends PaymentChannel {

	/**
	 * Handler message codes; they differ from 1, the what value the handler treats as a payment
	 * result.
	 */
	private static final int SHOW_PAYING_MSG = 0x000FF25;
	private static final int SHOW_PLUGIN_NOT_INSTALLED_TOAST = 0x000FF26;

	private MobileSecurePayHelper mspHelper;

	private JSONObject billing;

	private Context context;

	private me.gall.totalpay.android.PayResult paymentDetail;

	private ProgressDialog mProgress = null;

	/**
	 * Set by the startInstall callback so that the next onResume checks the install outcome; reset
	 * there so the check runs only once.
	 */
	private boolean startInstallPlugin;

	private ChannelHelper.PaymentListener listener;

	/**
	 * Runs on the thread that created this object; every branch sits inside a catch-all that turns
	 * errors into listener.onFail.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == SHOW_PLUGIN_NOT_INSTALLED_TOAST) {
					Toast.makeText(
							context,
							"安装支付宝快捷支付插件失败", Toast.LENGTH_LONG)
							.show();
				} else if (msg.what == SHOW_PAYING_MSG) {
					closeProgress();
					// The previous dialog is closed first so only one progress dialog is tracked
					// in mProgress.
					mProgress = BaseHelper.a(context, null,
							"正在支付", false);
				} else if (msg.what == 1) {
					String strRet = (String) msg.obj;
					Logger.e(AndroidUtils.getLogName(getClass()), strRet);

					closeProgress();

					try {
						// Takes the text between "resultStatus={" and "};memo=", e.g.
						// "resultStatus={9000};memo={}" gives "9000"; if either marker is missing,
						// substring throws and the inner catch reports onFail.
						int start = strRet.indexOf("resultStatus=");
						start += "resultStatus={".length();
						int end = strRet.indexOf("};memo=");
						String subMemo = strRet.substring(start, end);

						ResultChecker resultChecker = new ResultChecker(strRet);
						// A checker result of 1 only shows the check_sign_failed dialog; no
						// listener callback fires on that path.
						int retVal = resultChecker.k(paymentDetail
								.getParam("rsa_public"));
						// resultStatus 为“9000”则代表支付成功
						if (retVal == 1) {
							BaseHelper.a(
									(Activity) context,
									"提示",
									context.getString(AndroidUtils
											.getStringIdentifier(context,
													"check_sign_failed")),
									android.R.drawable.ic_dialog_alert);
						} else if (subMemo.equals("9000")) {
							if (listener != null)
								listener.onSuccess(paymentDetail);
						} else {
							Logger.d(AndroidUtils.getLogName(getClass()),
									subMemo);
							listener.onFail(subMemo, paymentDetail);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.d(AndroidUtils.getLogName(getClass()), strRet);
						Logger.d(AndroidUtils.getLogName(getClass()),
								"Fail to pay billing.");
						listener.onFail(e.getMessage(), paymentDetail);
					}

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(AndroidUtils.getLogName(getClass()),
						"Fail to pay billing.");
				listener.onFail(e.getMessage(), paymentDetail);
			}
		}
	};

	/**
	 * Joins quoted key="value" pairs with &; outTradeNo must already be set by
	 * requestBillingComplete. total_fee is the price divided by 100, e.g. a price of 150 gives
	 * "1.5".
	 */
	String getOrderInfo() {
		String orderInfo = null;
		try {
			orderInfo = "partner" + "=" + "\"" + paymentDetail.getParam("partner") + "\"";
			orderInfo += "&";
			orderInfo += "seller" + "=" + "\"" + paymentDetail.getParam("seller") + "\"";
			orderInfo += "&";
			orderInfo += "out_trade_no" + "=" + "\"" + outTradeNo + "\"";
			orderInfo += "&";
			orderInfo += "subject" + "=" + "\"" + BillingManager.getBillingProductName(billing) + "\"";
			orderInfo += "&";
			orderInfo += "body" + "=" + "\"" + BillingManager.getBillingProductName(billing) + "\"";
			orderInfo += "&";
			orderInfo += "total_fee" + "=" + "\"" + (paymentDetail.getPrice() / 100.0f) + "\"";
			orderInfo += "&";
			orderInfo += "notify_url" + "=" + "\"" + getCallbackURL() + "\"";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderInfo;
	}

	String getSignType() {
		return "sign_type" + "=" + "\"" + "RSA" + "\"";
	}

	String getCharset() {
		return "charset=\"utf-8\"";
	}

	/**
	 * The signature covers only the content string; the signType argument does not change the
	 * result.
	 */
	String sign(String signType, String content) {
		return Rsa.sign(content, paymentDetail.getParam("rsa_private"));
	}

	@Override
	public void onResume() {
		if (startInstallPlugin) {
			startInstallPlugin = false;
			if (mspHelper != null) {
				// After a started install, a true helper check continues the same flow as the
				// installed callback; otherwise the user sees the failure toast and the listener
				// is cancelled.
				if (mspHelper.s()) {
					BillingManager.getInstance(context).requestBillingOrderId(paymentDetail, this, billing);
				} else {
					mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
					listener.onCancel();
				}
			}
		}
	}

	@Override
	public void onResult(Intent data) {
	}

	@Override
	public boolean onBack() {
		return false;
	}

	/**
	 * Safe to call repeatedly: mProgress is nulled after dismiss, and errors from dismiss are only
	 * printed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String outTradeNo;

	/**
	 * Must run before any other callback here, since the handler and helpers read the context,
	 * listener, paymentDetail and billing stored in these fields.
	 */
	@Override
	public void pay(final me.gall.totalpay.android.PaymentContext context, final me.gall.totalpay.android.PayResult detail,
			ChannelHelper.PaymentListener listener) {
		this.context = context.getContext();

		this.listener = listener;

		this.paymentDetail = detail;

		// 获得 billing
		billing = context.getBilling();

		BillingManager.getInstance(this.context).addBillingProperty("appid",
				this.context.getPackageName());

		this.mspHelper = new MobileSecurePayHelper(this.context);

		mspHelper.a(new AlipayInstallListener() {

			@Override
			public void installed() {
				BillingManager.getInstance(AlipayPayment.this.context).requestBillingOrderId(detail, AlipayPayment.this,
						billing);
			}

			@Override
			public void cancel() {
				mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
				listener.onCancel();
			}

			@Override
			public void startInstall() {
				startInstallPlugin = true;
			}

		});
	}

	@Override
	public void requestBillingComplete(JSONObject json) throws JSONException {
		// Read first because getOrderInfo puts outTradeNo into the order string.
		outTradeNo = json.getString("orderid");
		try {
			// start pay for this order.

			String orderInfo = getOrderInfo();

			String sign = sign(getSignType(), orderInfo);
			Logger.v("sign:", sign);
			// The raw signature is logged; only the encoded form goes into the order string.
			sign = URLEncoder.encode(sign);

			orderInfo += "&" + "sign" + "=" + "\"" + sign + "\"" + "&"
					+ getSignType();
			Logger.v("orderInfo:", orderInfo);

			// The 1 passed here is the what value that mHandler's result branch tests; a false
			// return is reported as a start failure.
			if (new MobileSecurePayer().a(orderInfo, mHandler,
					1, (Activity) context)) {
				mHandler.sendEmptyMessage(SHOW_PAYING_MSG);
			} else {
				Logger.w(AndroidUtils.getLogName(getClass()),
						"Fail to start billing.");
				listener.onFail("Start Billing Error", paymentDetail);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.w(AndroidUtils.getLogName(getClass()),
					"Fail to call plugin.");
			listener.onFail(ex.getMessage(), paymentDetail);
		}
	}

	@Override
	public void requestBillingError(Exception ex) {
		// 紀錄log
		Logger.w(AndroidUtils.getLogName(getClass()), "Fail to create billing." + ex);
		// 通知失敗
		listener.onFail(ex.getMessage(), paymentDetail);
	}

	@Override
	public boolean forceNetwork() {
		return true;
	}

	@Override
	public int getPaymentType() {
		return 5;
	}

	private String getCallbackURL() {
		StringBuilder builder = new StringBuilder();

		String url = "";

		if (ChannelHelper.isTestMode(context)) {
			url = "http://test.billing.example";
		} else {
			url = "http://billing.example";
		}
		builder.append(url);
		builder.append("/totalpayserver/escrow/").append(
				5).append("/order/result");
		return builder.toString();
	}

	/**
	 * 安装支付寶插件是異步的，所以使用此類監聽插件已安裝。
	 * 
	 */
	public interface AlipayInstallListener {

		/**
		 * 安裝成功。
		 */
		public void installed();

		/**
		 * 取消安裝插件。
		 */
		public void cancel();

		/**
		 * 開始安裝插件。
		 */
		public void startInstall();
	}
}
