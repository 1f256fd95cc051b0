/*
 * Holds a long in a public field that the reader fills; it is boxed only when read.
 */
package com.ellefen.jdbc.ddhybridbase;

/**
 * A long value.
 */
public class LongValue extends BaseData {
	public long value;

	public LongValue(BaseConnection connection, int type) {
		super(connection, type);
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		return isNull ? null : (Long) value;
	}
}
