/*
 * Hashes a string with MD5 and returns the digest as lowercase hex.
 */
package com.renririo.lib.mtm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	// 32 lowercase hex digits of the MD5 of the string
	public static String encode(String aSource) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(aSource.getBytes());
			StringBuilder result = new StringBuilder(32);
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two digits; -1 becomes ff.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
