package com.ellefen.jdbc.ddhybridbase;

/**
 * One set of parameter values of a prepared statement, with the parameters' descriptions.
 */
public class ParameterSource {
	final DataValue[] values;
	final ColumnInfo[] metadata;

	public ParameterSource(int count) {
		values = new DataValue[count];
		metadata = new ColumnInfo[count];
	}

	public int getParameterCount() {
		return values.length;
	}

	/**
	 * Value of parameter index (1-based), null when not set.
	 */
	public DataValue getValue(int index) {
		// 1-based: index 0 or an index above the count throws ArrayIndexOutOfBoundsException.
		return values[index - 1];
	}

	/**
	 * Output parameters are not used; always null.
	 */
	public DataValue getOutParameter(int index) {
		return null;
	}

	/**
	 * The index is 0-based.
	 */
	public void setParameterMetadata(int index, ColumnInfo info) {
		// Unlike getValue, parameter n goes at n - 1.
		metadata[index] = info;
	}

	ParameterSource copy() {
		ParameterSource result = new ParameterSource(values.length);
		// Only the arrays are new; the DataValue and ColumnInfo objects are shared with this
		// source.
		System.arraycopy(values, 0, result.values, 0, values.length);
		System.arraycopy(metadata, 0, result.metadata, 0, metadata.length);
		return result;
	}
}
