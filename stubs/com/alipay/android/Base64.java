/*
 * Stand-in (replacement) for the payment plug-in SDK's Base64 helper, which no registry serves:
 * standard Base64 through java.util.Base64.
 */
package com.alipay.android;

public final class Base64 {

	private Base64() {
	}

	/** Encodes the bytes. */
	public static String p(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
