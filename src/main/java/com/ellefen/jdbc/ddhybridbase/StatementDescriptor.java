package com.ellefen.jdbc.ddhybridbase;

/**
 * What a statement handler is initialized with: the SQL text and its batch type.
 */
public class StatementDescriptor {
	/**
	 * Batch type of a query (SQL that starts with SELECT); a batch of it is refused.
	 */
	public static final int BATCH_QUERY = 1;

	private final String sql;
	private final int batchType;

	public StatementDescriptor(String sql) {
		this.sql = sql;
		// Leading blanks and case are ignored: "  Select 1" is a query, and so is any text
		// starting with those six letters. A null sql throws NullPointerException.
		this.batchType = sql.trim().regionMatches(true, 0, "select", 0, 6) ? BATCH_QUERY : 0;
	}

	public String getSql() {
		return sql;
	}

	public int getBatchType() {
		return batchType;
	}
}
