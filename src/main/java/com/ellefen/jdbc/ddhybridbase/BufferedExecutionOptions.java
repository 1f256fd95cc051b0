/*
 * Serves rows held in memory through a forward cursor that starts before the first row; getValue
 * ignores its row argument and reads the cursor's row.
 */
package com.ellefen.jdbc.ddhybridbase;

/**
 * Rows held in memory.
 */
public class BufferedExecutionOptions extends ExecutionOptions {
	private final BaseData[][] rows;
	private int current = -1;

	public BufferedExecutionOptions(BaseData[][] rows) {
		this.rows = rows;
	}

	@Override
	public BaseData getValue(int column, int row) {
		return rows[current][column - 1];
	}

	@Override
	public boolean move(int movement) {
		// The cursor stops at rows.length, so moves past the end keep returning false.
		if (current < rows.length) {
			current++;
		}
		return current < rows.length;
	}

	@Override
	public int getCursorType() {
		return 1;
	}
}
