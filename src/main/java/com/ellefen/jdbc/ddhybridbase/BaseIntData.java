package com.ellefen.jdbc.ddhybridbase;

/**
 * An int value; also holds the byte and short columns.
 */
public class BaseIntData extends BaseData {
	public int value;

	public BaseIntData(BaseConnection connection, int type) {
		super(connection, type);
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		return isNull ? null : (Integer) value;
	}
}
