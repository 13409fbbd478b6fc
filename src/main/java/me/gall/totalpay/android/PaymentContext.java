package me.gall.totalpay.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a.a.dialog.LoadingDialog;

import org.json.JSONObject;

/**
 * What a payment channel works with: the activity, the billing being paid and the progress
 * shown meanwhile.
 */
public class PaymentContext {

	/** sendUIMessage: show the progress with the text in obj. */
	public static final int SHOW_PROGRESS = 1;
	/** sendUIMessage: hide the progress. */
	public static final int HIDE_PROGRESS = 2;

	private final Activity activity;

	private final JSONObject billing;

	private LoadingDialog progress;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_PROGRESS) {
				if (progress == null) {
					progress = new LoadingDialog(activity);
				}
				progress.setMessage((String) msg.obj);
				progress.show();
			} else if (msg.what == HIDE_PROGRESS && progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	};

	public PaymentContext(Activity activity, JSONObject billing) {
		this.activity = activity;
		this.billing = billing;
	}

	public Activity getContext() {
		return activity;
	}

	/** The billing, with its paymenttype. */
	public JSONObject getBilling() {
		return billing;
	}

	/** Posts a progress change (SHOW_PROGRESS with its text, HIDE_PROGRESS) to the main thread. */
	public void sendUIMessage(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}
}
