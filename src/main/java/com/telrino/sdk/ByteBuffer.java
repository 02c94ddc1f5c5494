/*
 * Collects bytes in order in a ByteArrayOutputStream and hands back a copy of everything appended
 * so far.
 */
package com.telrino.sdk;

import java.io.ByteArrayOutputStream;

/**
 * The library's growable byte buffer.
 */
public class ByteBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void appendByte(byte b) {
		bytes.write(b);
	}

	public void appendBytes(byte[] b) {
		bytes.write(b, 0, b.length);
	}

	/** A count of 0 or less appends nothing. */
	public void appendBytes(byte[] b, int count) {
		if (count > 0)
			bytes.write(b, 0, count);
	}

	/** Exactly the bytes appended. */
	public byte[] getBuffer() {
		// toByteArray builds a new array on each call, so writing to the result leaves the buffer
		// as it was.
		return bytes.toByteArray();
	}
}
