package com.cyreno.advertising;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are appended. length is the number of bytes held.
 */
public class MWByteArrayBuffer {

	private byte[] buffer;
	public int length;

	public MWByteArrayBuffer(int capacity) {
		buffer = new byte[Math.max(capacity, 16)];
	}

	public void append(byte b) {
		if (length == buffer.length)
			buffer = Arrays.copyOf(buffer, buffer.length * 2);
		buffer[length++] = b;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, length);
	}
}
