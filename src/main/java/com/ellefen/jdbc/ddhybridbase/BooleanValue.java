/*
 * Holds a boolean value; getObject gives it boxed, or null when the value is SQL NULL.
 */
package com.ellefen.jdbc.ddhybridbase;

/**
 * A boolean value.
 */
public class BooleanValue extends BaseData {
	public boolean value;

	public BooleanValue(BaseConnection connection, int type) {
		super(connection, type);
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		return isNull ? null : (Boolean) value;
	}
}
