/*
 * Turns bytes into lower-case hex text, two characters per byte, as the MD5 signs use.
 */
package com.obvario.gms.utils;

public class Byte2CharUtil {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static char[] encodeHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The & 0x0F drops the sign bits that >> copies: byte 0xA5 is -91, >>4 gives -6,
			// masking gives 10, so 'a'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return out;
	}
}
