package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;

import com.a.a.payment.BasePayment;
import com.alvanex.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment hub: the app's payment settings (manifest meta-data TP_TEST_MODE, TP_CHANNEL_ID) and
 * the start of a payment through a channel.
 */
public final class ChannelHelper {

	/** How one channel's payment ended. */
	public interface PaymentListener {

		void onSuccess(PayResult result);

		void onFail(String reason, PayResult result);

		void onCancel();
	}

	/** How the app's payment ended. */
	public interface TotalPayListener {

		void onComplete();

		void onFail(String reason, PayResult result);

		void onCancel();
	}

	private static TotalPayListener totalPayListener;

	private ChannelHelper() {
	}

	/** Whether the app uses the billing servers' test hosts. */
	public static boolean isTestMode(Context context) {
		return AndroidUtils.getManifestMetaBooleanValue(context, "TP_TEST_MODE", false);
	}

	/** The app's channel number. */
	public static String getChannelId(Context context) {
		return String.valueOf(AndroidUtils.getManifestMetaIntValue(context, "TP_CHANNEL_ID", 0));
	}

	/** The listener of the payment under way, or null. */
	public static TotalPayListener getTotalPayListener() {
		return totalPayListener;
	}

	/**
	 * Pays detail's price for the product through the channel; the outcome goes to listener. A
	 * channel that needs the network fails at once without one.
	 */
	public static void pay(Activity activity, BasePayment channel, PayResult detail,
			String productName, final TotalPayListener listener) {
		totalPayListener = listener;
		if (channel.forceNetwork() && !AndroidUtils.isConnectedOrConnecting(activity)) {
			end();
			listener.onFail("网络不可用", detail);
			return;
		}
		JSONObject billing = BillingManager.getInstance(activity).createRequestJson(detail.getPrice(),
				getChannelId(activity), productName, "item", null);
		try {
			billing.put("paymenttype", channel.getPaymentType());
		} catch (JSONException e) {
			Logger.w(AndroidUtils.getLogName(ChannelHelper.class), e.toString());
		}
		channel.pay(new PaymentContext(activity, billing), detail, new PaymentListener() {

			public void onSuccess(PayResult result) {
				end();
				listener.onComplete();
			}

			public void onFail(String reason, PayResult result) {
				end();
				listener.onFail(reason, result);
			}

			public void onCancel() {
				end();
				listener.onCancel();
			}
		});
	}

	private static void end() {
		totalPayListener = null;
	}
}
