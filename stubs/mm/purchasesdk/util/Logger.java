/*
 * Stand-in (replacement) for the carrier billing SDK's logger, which no registry serves: it writes
 * through the payment library's log.
 */
package mm.purchasesdk.util;

public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) { com.alvanex.Logger.d(tag, msg); }

	public static void e(String tag, String msg) { com.alvanex.Logger.e(tag, msg); }
}
