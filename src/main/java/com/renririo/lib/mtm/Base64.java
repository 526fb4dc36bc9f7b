package com.renririo.lib.mtm;

public class Base64 {

	// Standard Base64 text without line breaks
	public static String encode(byte[] aData) {
		// NO_WRAP also drops the trailing newline that DEFAULT adds.
		return android.util.Base64.encodeToString(aData, android.util.Base64.NO_WRAP);
	}
}
