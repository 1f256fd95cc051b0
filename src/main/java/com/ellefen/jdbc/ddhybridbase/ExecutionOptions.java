package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * The rows of a result, read forward one row at a time.
 */
public abstract class ExecutionOptions {

	/**
	 * Value of a column (1-based) in the current row; the second number is not used by the
	 * forward-only results.
	 */
	public abstract BaseData getValue(int column, int row) throws SQLException;

	/**
	 * Moves to the next row; false when there is none. Called before the first row is read.
	 */
	public abstract boolean move(int movement) throws SQLException;

	public abstract int getCursorType();

	/**
	 * Nothing to release here; a subclass overrides it when its rows hold something to close.
	 */
	public void close() throws SQLException {
	}
}
