/*
 * Stand-in (replacement) for the carrier billing SDK's device fingerprint, which no registry
 * serves: a SHA-1 of the build fingerprint, status -6 until made, 0 once made, -1 on failure.
 */
package mm.purchasesdk.fingerprint;

import android.os.Build;

import java.security.MessageDigest;

public final class FingerprintHelper {

	/** Whether orders carry a device fingerprint. */
	public static boolean enabled;

	private static int status = -6;
	private static String fingerprint;

	private FingerprintHelper() {
	}

	public static synchronized String getFingerprint() {
		if (fingerprint == null) {
			try {
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(
						String.valueOf(Build.FINGERPRINT).getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					sb.append(String.format("%02x", b & 0xff));
				}
				fingerprint = sb.toString();
				status = 0;
			} catch (Exception e) {
				status = -1;
				return "";
			}
		}
		return fingerprint;
	}

	public static synchronized int getStatus() {
		return status;
	}
}
