package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ParameterList;

import java.sql.SQLException;

/**
 * The driver's side of one statement: runs its SQL on the server and hands out the results. The
 * JDBC statement sets the public fields before each execution.
 */
public abstract class StatementHandler {
	/**
	 * The ParameterSource rows to bind: the first alone for execute, all for executeBatch.
	 */
	public ParameterList parameterSets;
	/**
	 * maxRows and queryTimeout are plain values set by the statement; nothing reaches the server
	 * until a subclass reads them or applyQueryTimeout is called.
	 */
	public int maxRows;
	public int queryTimeout;
	/**
	 * Nonzero when describeColumns may return the columns it is given.
	 */
	public int describeMode;
	public boolean autoCommit;
	/**
	 * Names sent with a non-autocommit execution, or null.
	 */
	public String[] propertyNames;
	public BaseWarnings warnings;

	/**
	 * Does nothing here; a subclass overrides it when it needs the SQL text or batch type.
	 */
	public void initialize(StatementDescriptor statementParams) throws SQLException {
	}

	/**
	 * Returns the field as last set, with no call to the server.
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	public abstract void enableParameters() throws SQLException;

	public abstract void execute() throws SQLException;

	public abstract boolean isSupported();

	public abstract int[] getUpdateCounts();

	public abstract void executeBatch() throws SQLException;

	/**
	 * Columns of rows that came whole with the reply, or null.
	 */
	public abstract ColumnDescriptors getResultColumns() throws SQLException;

	/**
	 * Rows that came whole with the reply, or null.
	 */
	public abstract ExecutionOptions getResultRows() throws SQLException;

	/**
	 * Seconds a result may wait for the server before it is cleared.
	 */
	public abstract void applyQueryTimeout(int seconds) throws SQLException;

	/**
	 * 2 after an execution that opened a result set, 3 after one that gave an update count, then 1.
	 */
	public abstract int getResultState() throws SQLException;

	public abstract void attachResults(ExecutionOptions results) throws SQLException;

	/**
	 * The rows of the result set opened by the last execution.
	 */
	public abstract ExecutionOptions createResults() throws SQLException;

	public abstract ColumnDescriptors describeColumns(ColumnDescriptors meta) throws SQLException;

	public abstract void describeParameters(ParameterSource parameters) throws SQLException;

	public abstract int getUpdateCount() throws SQLException;

	public abstract void close() throws SQLException;

	public abstract void cancel() throws SQLException;

	public abstract boolean hasMoreRows();
}
