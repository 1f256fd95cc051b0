/*
 * Holds a double in a public field that the reader fills; it is boxed only when read.
 */
package com.ellefen.jdbc.ddhybridbase;

/**
 * A double value.
 */
public class DoubleValue extends BaseData {
	public double value;

	public DoubleValue(BaseConnection connection, int type) {
		super(connection, type);
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		return isNull ? null : (Double) value;
	}
}
