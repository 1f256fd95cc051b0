/*
 * Writes a byte-array column value to a DataWriter. Null becomes a null-bytes marker, bytes equal
 * to the previous value become a "same bytes" marker, and anything else becomes a var-int length
 * followed by the bytes.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class BinaryValueWriter extends ValueWriter {

	private byte[] lastBytes;

	BinaryValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNullBytes();
				dirty = true;
			} else {
				byte[] bytes = value.getBytes(-1, connection.exceptions);
				
				// dirty is true for the first value and after a null, so lastBytes is read only
				// once it holds a value; a different length alone shows the value changed.
				if (dirty || (bytes.length != lastBytes.length)) {
					out.writeVarInt(bytes.length);
					out.writeBytes(bytes, 0, bytes.length);
					lastBytes = bytes;
					dirty = false;
				} else {
					int i;

					// Compare bytes to see if they're different
					for (i = 0; i < bytes.length; i++) {
						if (bytes[i] != lastBytes[i])
							break;
					}
					// The loop reached the end with no mismatch, so every byte matches the
					// previous value.
					if (i == bytes.length) {
						out.writeSameBytes();
					} else {
						out.writeVarInt(bytes.length);
						out.writeBytes(bytes, 0, bytes.length);
						lastBytes = bytes;
					}
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
