/*
 * Turns a string into a 64-character hex digest. Each of the 32 digest bytes is masked to the
 * range 0..255 and printed as two lower-case digits; for example, byte -1 becomes "ff".
 */
package jp.co.galvetia.appc.sdk.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherControler {

	/**
	 * SHA-256 of the UTF-8 bytes, as lower-case hex.
	 */
	public static String convertToSecureHash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, since every Java platform must
			// support SHA-256 and UTF-8; a null value fails earlier, in getBytes.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
