/*
 * Stand-in (replacement) for the carrier billing SDK's entry point, which no registry serves.
 * Billing is not rebuilt: an order is answered UNPAID unless a test's own call has set the local
 * billing stand-in paid (standin.LocalBillingServer.setPaid). An order goes through the SDK's own
 * dialogs (mm.purchasesdk.ui.DialogManager) on the main thread: the purchase dialog, then the
 * result dialog, whose button hands the result to the listener.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.UUID;

import mm.purchasesdk.model.NamedEntry;
import mm.purchasesdk.ui.DialogManager;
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
	private NamedEntry pendingEntry;
	private PurchaseCallback pendingCallback;

	/** The result dialog's buttons: message 5 hands the waiting order's result to its listener. */
	private final Handler callbackHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 5 && take((PurchaseCallback) msg.obj)) {
				((PurchaseCallback) msg.obj).deliver();
			}
		}
	};

	/**
	 * The dialogs' requests for the waiting order: message 2 (pay button, the order's fields in
	 * its bundle) asks the billing stand-in and shows the result; message 0 (retry) offers the
	 * order again.
	 */
	private final Handler dialogHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			NamedEntry entry;
			PurchaseCallback callback;
			synchronized (Purchase.this) {
				entry = pendingEntry;
				callback = pendingCallback;
			}
			if (entry == null) {
				return;
			}
			if (msg.what == 2 && entry.getSessionId().equals(msg.getData().getString("SessionId"))) {
				int code = PurchaseCode.ORDER_UNPAID;
				HashMap<String, String> info = null;
				if (LocalBillingServer.isPaid()) {
					code = PurchaseCode.ORDER_OK;
					info = new HashMap<String, String>();
					info.put("Paycode", entry.getName());
					info.put("OrderId", entry.getSessionId().replace("-", "").substring(0, 16));
					info.put("TradeID", entry.getSessionId());
				} else {
					Logger.d(TAG, "order " + entry.getName() + " unpaid");
				}
				DialogManager.getInstance().showResultDialog(code, callback, this, callbackHandler, info);
			} else if (msg.what == 0 && msg.obj == callback) {
				DialogManager.getInstance().showPurchaseDialog(this, callbackHandler, callback, entry);
			}
		}
	};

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
	 * Orders the pay code through the purchase and result dialogs. The answer is delivered unless
	 * the order's session is cancelled first (cancel).
	 */
	public void a(Context context, final String paycode, final OnPurchaseListener listener) {
		AppContext.setContext(context);
		final PurchaseCallback callback = new PurchaseCallback(listener);
		final NamedEntry entry = new NamedEntry(paycode, "", UUID.randomUUID().toString(), null, 1,
				false, false, false);
		synchronized (this) {
			pendingEntry = entry;
			pendingCallback = callback;
		}
		handler.post(new Runnable() {
			public void run() {
				synchronized (Purchase.this) {
					if (pendingCallback != callback) {
						return;
					}
				}
				listener.onBeforeApply();
				if (!inited) {
					take(callback);
					callback.notifyFailure(PurchaseCode.NOT_INIT, null);
				} else if (paycode == null || paycode.length() == 0) {
					take(callback);
					callback.notifyFailure(PurchaseCode.PAYCODE_EMPTY, null);
				} else {
					DialogManager.getInstance().showProgressDialog();
					DialogManager.getInstance().showPurchaseDialog(dialogHandler, callbackHandler, callback, entry);
				}
				listener.onAfterApply();
			}
		});
	}

	/** Ends the order if it is the waiting one; returns whether it was. */
	private synchronized boolean take(PurchaseCallback callback) {
		if (callback == null || callback != pendingCallback) {
			return false;
		}
		pendingEntry = null;
		pendingCallback = null;
		return true;
	}

	/**
	 * Cancels the waiting order of that session: the dialogs close and its listener gets
	 * ORDER_CANCEL.
	 */
	public void cancel(String session) {
		PurchaseCallback callback;
		synchronized (this) {
			callback = pendingEntry != null && pendingEntry.getSessionId().equals(session) ? pendingCallback : null;
		}
		if (take(callback)) {
			DialogManager.getInstance().dismissAll();
			callback.notifyFailure(PurchaseCode.ORDER_CANCEL, null);
		}
	}
}
