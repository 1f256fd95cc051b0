package com.ellefen.jdbc.ddhybridbase;

import java.util.Arrays;

/**
 * A value read as raw bytes into a buffer of fixed size; dataLength of them are in use.
 */
public class BytesValue extends BaseData {
	public byte[] data;
	public int dataLength;

	public BytesValue(BaseConnection connection, int type, int size) {
		super(connection, type);
		this.data = new byte[size];
	}

	@Override
	public Object getObject(ErrorMessages messages) throws java.sql.SQLException {
		// Copies only the dataLength bytes in use, so the caller gets the value's true length and
		// cannot change the buffer.
		return isNull ? null : Arrays.copyOf(data, dataLength);
	}
}
