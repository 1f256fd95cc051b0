package com.ellefen.jdbc.ddhybridbase;

/**
 * A character value read into a char array; charCount of the chars are in use.
 */
public class BaseCharData extends BaseData {
	public char[] chars;
	public int charCount;

	public BaseCharData(BaseConnection connection, int type, int size) {
		super(connection, type);
		this.chars = new char[size];
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		// Chars past charCount are ignored, so the array may be longer than the value.
		return isNull ? null : new String(chars, 0, charCount);
	}
}
