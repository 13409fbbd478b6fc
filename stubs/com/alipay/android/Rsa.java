/*
 * Stand-in (replacement) for the payment plug-in SDK's RSA helper, which no registry serves:
 * SHA1withRSA signatures through java.security, keys in Base64 (PKCS#8 private, X.509 public).
 */
package com.alipay.android;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class Rsa {

	private Rsa() {
	}

	/** Signs content with the private key; null when the key is unusable. */
	public static String sign(String content, String privateKey) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(privateKey))));
			s.update(content.getBytes("UTF-8"));
			return Base64.p(s.sign());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Whether sign is content's signature under the public key. */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKey))));
			s.update(content.getBytes("UTF-8"));
			return s.verify(java.util.Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}
}
