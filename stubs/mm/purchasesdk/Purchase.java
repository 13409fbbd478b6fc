/*
 * Stand-in (replacement) for the carrier billing SDK's entry point, which no registry serves.
 * Billing is not rebuilt: an order is answered UNPAID unless a test's own call has set the local
 * billing stand-in paid (standin.LocalBillingServer.setPaid). Answers are posted to the main
 * thread, as the SDK calls its listener there.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

import mm.purchasesdk.util.AppContext;
import mm.purchasesdk.util.Logger;
import standin.LocalBillingServer;

public class Purchase {

	private static final String TAG = "Purchase";

	private static Purchase instance;
	private static String appId;
	private static String appKey;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean inited;
	private String pendingSession;
	private PurchaseCallback pendingCallback;

	private Purchase() {
	}

	/** The single instance. */
	public static synchronized Purchase cI() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	/** Sets the application's id and key used by the next initialisation. */
	public static void l(String id, String key) {
		appId = id;
		appKey = key;
	}

	public static String getReason(int code) {
		return PurchaseCode.getReason(code);
	}

	/** Initialises the SDK: it needs the application's id and key. */
	public void a(Context context, final OnPurchaseListener listener) {
		AppContext.setContext(context);
		inited = appId != null && appId.length() > 0 && appKey != null && appKey.length() > 0;
		final int code = inited ? PurchaseCode.INIT_OK : PurchaseCode.INIT_FAIL;
		Logger.d(TAG, "init " + appId + ": " + code);
		handler.post(new Runnable() {
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	/**
	 * Orders the pay code. The answer is delivered unless the order's session is cancelled first
	 * (cancel).
	 */
	public void a(Context context, final String paycode, final OnPurchaseListener listener) {
		AppContext.setContext(context);
		final String session = UUID.randomUUID().toString();
		final PurchaseCallback callback = new PurchaseCallback(listener);
		synchronized (this) {
			pendingSession = session;
			pendingCallback = callback;
		}
		handler.post(new Runnable() {
			public void run() {
				synchronized (Purchase.this) {
					if (!session.equals(pendingSession)) {
						return;
					}
					pendingSession = null;
					pendingCallback = null;
				}
				listener.onBeforeApply();
				if (!inited) {
					callback.notifyFailure(PurchaseCode.NOT_INIT, null);
				} else if (paycode == null || paycode.length() == 0) {
					callback.notifyFailure(PurchaseCode.PAYCODE_EMPTY, null);
				} else if (!LocalBillingServer.isPaid()) {
					Logger.d(TAG, "order " + paycode + " unpaid");
					callback.notifyFailure(PurchaseCode.ORDER_UNPAID, null);
				} else {
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("Paycode", paycode);
					info.put("OrderId", session.replace("-", "").substring(0, 16));
					info.put("TradeID", session);
					callback.notifyResult(PurchaseCode.ORDER_OK);
					callback.notifyReturnObject(info);
					callback.deliver();
				}
				listener.onAfterApply();
			}
		});
	}

	/** Cancels the waiting order of that session: its listener gets ORDER_CANCEL. */
	public void cancel(String session) {
		PurchaseCallback callback;
		synchronized (this) {
			if (session == null || !session.equals(pendingSession)) {
				return;
			}
			callback = pendingCallback;
			pendingSession = null;
			pendingCallback = null;
		}
		callback.notifyFailure(PurchaseCode.ORDER_CANCEL, null);
	}
}
