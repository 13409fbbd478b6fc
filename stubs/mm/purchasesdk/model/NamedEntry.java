/*
 * Stand-in (replacement) for the carrier billing SDK's order entry, which no registry serves: the
 * product and price that the purchase dialog shows and the order session it belongs to.
 */
package mm.purchasesdk.model;

public class NamedEntry {

	private final String name;
	private final String price;
	private final String sessionId;
	private final String checkId;
	private final int orderCount;
	private final boolean multiSubs;
	private final boolean needsPassword;
	private final boolean needsInput;

	public NamedEntry(String name, String price, String sessionId, String checkId, int orderCount,
			boolean multiSubs, boolean needsPassword, boolean needsInput) {
		this.name = name;
		this.price = price;
		this.sessionId = sessionId;
		this.checkId = checkId;
		this.orderCount = orderCount;
		this.multiSubs = multiSubs;
		this.needsPassword = needsPassword;
		this.needsInput = needsInput;
	}

	/** The product's name. */
	public String getName() {
		return name;
	}

	/** The price as shown. */
	public String getPrice() {
		return price;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** The id of the check code the user must type, when needsInput. */
	public String getCheckId() {
		return checkId;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public boolean isMultiSubs() {
		return multiSubs;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public boolean needsInput() {
		return needsInput;
	}
}
