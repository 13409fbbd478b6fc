/*
 * Stand-in (replacement) for the carrier billing SDK's order callback, which no registry serves:
 * it holds an order's result and return object until they are delivered to the listener.
 */
package mm.purchasesdk;

import java.util.HashMap;

public class PurchaseCallback {

	private final OnPurchaseListener listener;
	private int result;
	private HashMap returnObject;

	public PurchaseCallback(OnPurchaseListener listener) {
		this.listener = listener;
	}

	public void notifyResult(int code) {
		result = code;
	}

	public void notifyReturnObject(HashMap object) {
		returnObject = object;
	}

	/**
	 * Sets a failure result and delivers it at once.
	 */
	public void notifyFailure(int code, HashMap object) {
		notifyResult(code);
		notifyReturnObject(object);
		deliver();
	}

	/**
	 * Hands the result held so far to the listener.
	 */
	public void deliver() {
		listener.onBillingFinish(result, returnObject);
	}
}
