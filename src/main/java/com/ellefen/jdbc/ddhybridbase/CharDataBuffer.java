package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * A growing char buffer written at given offsets; characters past the end are appended.
 */
public class CharDataBuffer {
	private final ErrorMessages messages;
	private char[] chars;
	private int length;

	public CharDataBuffer(int initialSize, ErrorMessages messages) {
		this.chars = new char[initialSize];
		this.messages = messages;
	}

	public void clear() {
		// The array is kept, so its capacity is reused.
		length = 0;
	}

	public long length() {
		return length;
	}

	/**
	 * Writes count chars at offset; an offset past the end, or a result over 2^31-1 chars, fails
	 * with 6024.
	 */
	public void write(long offset, char[] source, int start, int count) throws SQLException {
		// No gaps: a write may start at most at the current end, e.g. length 10 accepts offset 10
		// but not 11.
		if (offset > length || offset + count > Integer.MAX_VALUE) {
			throw messages.createException(6024);
		}
		int end = (int) offset + count;
		if (end > chars.length) {
			// Grows to at least double, e.g. capacity 16 and end 20 give 32.
			chars = java.util.Arrays.copyOf(chars, Math.max(end, chars.length * 2));
		}
		System.arraycopy(source, start, chars, (int) offset, count);
		length = Math.max(length, end);
	}

	@Override
	public String toString() {
		return new String(chars, 0, length);
	}
}
