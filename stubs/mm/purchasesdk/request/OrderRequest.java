/*
 * Stand-in (replacement) for the carrier billing SDK's order request, which no registry serves:
 * sending it for an order's session cancels that waiting order in the stand-in SDK.
 */
package mm.purchasesdk.request;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.util.Logger;

public class OrderRequest {

	private final String sessionId;

	public OrderRequest(String sessionId) {
		this.sessionId = sessionId;
	}

	public void send() {
		Logger.d("OrderRequest", "cancel session " + sessionId);
		Purchase.cI().cancel(sessionId);
	}
}
