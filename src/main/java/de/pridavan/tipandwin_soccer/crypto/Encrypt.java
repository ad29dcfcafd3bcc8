/*
 * SHA-256 digests and HMAC-SHA256 codes of UTF-8 text, both returned as hex through toHex.
 */
package de.pridavan.tipandwin_soccer.crypto;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes shared by the app and its server, as lowercase hex.
 */
public class Encrypt {

	public static String sha256(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return toHex(md.digest(text.getBytes("UTF-8")));
	}

	public static String hmac(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		return toHex(mac.doFinal(data.getBytes("UTF-8")));
	}

	/**
	 * Each byte becomes exactly two hex digits, so a 32-byte digest gives 64 characters; a
	 * negative byte is printed unsigned, e.g. -1 as ff and 10 as 0a.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
