package com.ellefen.jdbc.ddhybridbase;

/**
 * A long character value gathered in a CharDataBuffer.
 */
public class BaseStreamedCharData extends BaseData {
	public CharDataBuffer charBuffer;
	/**
	 * True when the whole value arrived inline.
	 */
	public boolean fullyRead;

	public BaseStreamedCharData(BaseConnection connection, int type) {
		super(connection, type);
	}

	/**
	 * Drops the previous value before the next one is read.
	 */
	protected void releaseStream() {
		// The buffer keeps its capacity for the next value.
		fullyRead = false;
		if (charBuffer != null) {
			charBuffer.clear();
		}
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		// A non-null value requires charBuffer to be set.
		return isNull ? null : charBuffer.toString();
	}
}
