/*
 * Stand-in (replacement) for the payment plug-in SDK's result checker, which no registry serves:
 * it checks the signature of a paid result's order under the given public key.
 */
package com.alipay.android;

import java.net.URLDecoder;

public final class ResultChecker {

	public static final int RESULT_NOT_CHECKED = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private final String result;

	public ResultChecker(String result) {
		this.result = result;
	}

	/** Checks a paid (9000) result's signature; other results are not checked. */
	public int k(String publicKey) {
		if (!result.contains("resultStatus={9000}")) {
			return RESULT_NOT_CHECKED;
		}
		try {
			int start = result.indexOf("result={") + "result={".length();
			String order = result.substring(start, result.lastIndexOf('}'));
			int at = order.indexOf("&sign=\"");
			String content = order.substring(0, at);
			int signStart = at + "&sign=\"".length();
			String sign = URLDecoder.decode(order.substring(signStart, order.indexOf('"', signStart)), "UTF-8");
			return Rsa.doCheck(content, sign, publicKey) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
		} catch (Exception e) {
			return RESULT_CHECK_SIGN_FAILED;
		}
	}
}
