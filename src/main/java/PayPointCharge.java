import android.app.Activity;

import com.a.a.payment.MmPurchasePayment;

import me.gall.totalpay.android.AndroidUtils;
import me.gall.totalpay.android.ChannelHelper;
import me.gall.totalpay.android.PayResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.meteoroid.core.AppManager;

/**
 * Joins the pay points to the payment library: a point is charged through the carrier channel
 * (MmPurchasePayment) on the UI thread, with the carrier's app id and key (manifest meta-data
 * MM_APPID, MM_APPKEY), the point's pay code (MM_PAYCODE_id) and price in fen (TP_PRICE_id).
 */
final class PayPointCharge {

    private PayPointCharge() {
    }

    static void charge(final int id) {
        final Activity activity = AppManager.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("APPID", AndroidUtils.getManifestMetaValue(activity, "MM_APPID"));
                    params.put("APPKEY", AndroidUtils.getManifestMetaValue(activity, "MM_APPKEY"));
                    params.put("PAYCODE", AndroidUtils.getManifestMetaValue(activity, "MM_PAYCODE_" + id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PayResult detail = new PayResult(params,
                        AndroidUtils.getManifestMetaIntValue(activity, "TP_PRICE_" + id, 0));
                ChannelHelper.pay(activity, new MmPurchasePayment(), detail, "\u4ed8\u8d39\u70b9" + id,
                        new ChannelHelper.TotalPayListener() {
                            public void onComplete() {
                                PayPointScreen.charged(id, true);
                            }

                            public void onFail(String reason, PayResult result) {
                                PayPointScreen.charged(id, false);
                            }

                            public void onCancel() {
                                PayPointScreen.charged(id, false);
                            }
                        });
            }
        });
    }
}
