/*
 * Converts between byte arrays and uppercase hex text, and turns hex text into a string of one
 * char per byte; every method is static and keeps no state.
 */
package com.telrino.sdk;

/**
 * Hex text of byte buffers: uppercase, two digits a byte, no separators.
 */
public class HexString {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bufferToHex(byte[] b) {
		return bufferToHex(b, 0, b.length);
	}

	public static String bufferToHex(byte[] b, int offset, int count) {
		StringBuilder sb = new StringBuilder(count * 2);
		for (int i = offset; i < offset + count; i++) {
			// Masking with 0x0F after the shift drops the sign bits: byte -1 shifts to -1, masks
			// to 15, and prints as F.
			sb.append(DIGITS[(b[i] >> 4) & 0x0F]).append(DIGITS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** Reads upper or lower case; an odd-length text is read as if it had a leading 0. */
	public static byte[] hexToBuffer(String hex) throws NumberFormatException {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for a char that is not a hex digit, so any such char throws
			// with the padded text in the message.
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not hex: " + hex);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** One char per byte of the hex text. */
	public static String hexToString(String hex) {
		byte[] b = hexToBuffer(hex);
		StringBuilder sb = new StringBuilder(b.length);
		for (byte x : b)
			sb.append((char) (x & 0xFF));
		return sb.toString();
	}
}
