/*
 * Holds a decimal's declared precision and scale next to its raw bytes and leaves decoding them to
 * the subclass's decodeDecimal.
 */
package com.ellefen.jdbc.ddhybridbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A decimal read as raw bytes; subclasses decode them in decodeDecimal.
 */
public abstract class DecimalValue extends BytesValue {
	private final int precision;
	private final int scale;

	protected DecimalValue(BaseConnection connection, int type, int size, int precision, int scale) {
		super(connection, type, size);
		this.precision = precision;
		this.scale = scale;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	protected abstract BigDecimal decodeDecimal() throws SQLException;

	@Override
	public Object getObject(ErrorMessages messages) throws SQLException {
		// A null value returns null without calling decodeDecimal, so subclasses never decode the
		// bytes of a null.
		return isNull ? null : decodeDecimal();
	}
}
