/*
 * Turns bytes into a lowercase hex MD5 digest and derives a short byte signature from a type, a
 * time and fixed text.
 */
package com.yb.loc.util;

import java.security.MessageDigest;

public class Md5Util {

	public static final String toMd5Hex(byte[] data) {
		String result = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		byte[] mdResult;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			mdResult = md.digest();
			char str[] = new char[mdResult.length * 2];
			int k = 0;
			for (byte byte0 : mdResult) {
				// byte0 widens to a sign-extended int, so the mask keeps only the high nibble:
				// byte 0xA5 becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA and masks to 0xA, giving 'a'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			result = new String(str);
		} catch (Exception e) {

		}
		return result;
	}

	static byte[] buildSignature(String type, String time) {
		StringBuffer sb = new StringBuffer();
		if (type != null) {
			sb.append(type);
		}
		// A null type is skipped, so the source starts with the number; a null time is appended as
		// the text "null".
		String signSource = sb.append(603979778).append(time).append("YOUR_SIGN_SALT").toString();

		// The whole string is hashed; the digest has 32 hex characters, so index 9 is always
		// reachable.
		return toMd5Hex(signSource.getBytes()).substring(1, 9).getBytes();
	}
}
