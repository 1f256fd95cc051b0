/*
 * Writes a BigDecimal column value as a length byte, the scale and the two's-complement bytes of
 * the unscaled value, or a "same" marker when the value equals the last one written. The scale
 * takes two bytes when the negotiated version is above 8 and one byte otherwise.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

class DecimalValueWriter extends ValueWriter {

	BigDecimal lastValue;

	DecimalValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				BigDecimal decimalValue = value.getBigDecimal(connection.exceptions);
	
				// BigDecimal.equals also compares scale, so 1.0 followed by 1.00 is written again;
				// lastValue is null only while dirty is true, so it is never dereferenced.
				if (dirty || (!decimalValue.equals(lastValue))) {
					// For example 12.34 has unscaled value 1234, the two bytes 0x04 0xD2, and
					// scale 2, so a version above 8 writes length 4, the short 2, then the two
					// bytes.
					byte[] bytes = decimalValue.unscaledValue().toByteArray();
					int scale = decimalValue.scale();
					if (connection.negotiatedVersion > 8) {
						if ((scale < Short.MIN_VALUE) || (scale > 0x7FFF))
							throw new SQLException("Value too large: " + decimalValue, "22003");
						out.writeByte(2 + bytes.length);
						out.writeShort((short)scale);
					} else {
						// The scale is written as a single byte here,
						// so it must fit in a byte.
						if ((scale < Byte.MIN_VALUE) || (scale > Byte.MAX_VALUE))
							throw new SQLException("Value too large: " + decimalValue, "22003");
						out.writeByte(1 + bytes.length);
						out.writeByte(scale);
					}
					out.writeBytes(bytes, 0, bytes.length);
					lastValue = decimalValue;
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
