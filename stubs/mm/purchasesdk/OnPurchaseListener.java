/*
 * Stand-in (replacement) for the carrier billing SDK's listener interface, which no registry
 * serves: the callbacks that MmPurchasePayment implements.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	void onBeforeApply();

	void onAfterApply();

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap info);

	void onQueryFinish(int code, HashMap info);

	void onUnsubscribeFinish(int code);
}
