/*
 * Writes a one-byte column value as a length byte of 1 followed by the byte, or a "same" marker
 * when it repeats the last byte written; unsigned columns accept 0 to 255 and send the raw byte.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class ByteValueWriter extends ValueWriter {

	private byte lastValue;
	private boolean signed;
	
	static final int LENGTH = 1;
	
	ByteValueWriter(DDHybridImplConnection connection, boolean signed) {
		super(connection);
		this.signed = signed;
		setSigned(signed);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				byte byteValue;
				if (signed) {
					byteValue = value.getByte(connection.exceptions);
				} else {
					// An unsigned value is read as a short so the range 0 to 255 can be checked;
					// for example 200 passes and is cast to the byte -56, whose bits carry 200,
					// while 256 or -1 raises the connection's exception with code 6024.
					short shortValue = value.getShort(connection.exceptions);
					if ((shortValue < 0) || (shortValue >= 256)) {
						throw connection.exceptions.createException(6024);
					} else {
						byteValue = (byte)shortValue;
					}
				}
				if (dirty || (byteValue != lastValue)) {
					out.writeByte(LENGTH);
					lastValue = byteValue;
					out.writeByte(byteValue);
					dirty = false;
				} else {
					out.writeSame();
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
