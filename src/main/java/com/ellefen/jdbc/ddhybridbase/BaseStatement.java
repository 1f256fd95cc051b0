/*
 * Runs SQL through a driver-side StatementHandler and holds the single result it produces. execute
 * loads the SQL into the handler and calls run, which drops the previous result, copies the
 * connection's auto-commit setting, executes through runHandler, and keeps either a BaseResultSet
 * over the returned rows or the update count. executeQuery and executeUpdate then check which kind
 * came back. Batches are kept as SQL strings and run one at a time through the same handler. The
 * statement registers with its connection when built, and close releases the result and the
 * handler once.
 */
package com.ellefen.jdbc.ddhybridbase;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A JDBC statement of a BaseConnection; the driver's StatementHandler runs its SQL. Results are
 * read forward only.
 */
public class BaseStatement implements Statement {
	final BaseConnection connection;
	final StatementHandler handler;
	/**
	 * The current rows, or null when the last execution gave an update count or the result was
	 * closed.
	 */
	private ResultSet resultSet;
	/**
	 * -1 means there is no update count: the current result is a result set, or there is no
	 * result.
	 */
	private int updateCount = -1;
	private boolean closed;
	/**
	 * SQL queued by addBatch; executeBatch empties it whether it succeeds or fails.
	 */
	private ArrayList<String> batch = new ArrayList<>();

	public BaseStatement(BaseConnection connection) throws SQLException {
		this.connection = connection;
		// The handler is forward-only and read-only, matching what getResultSetType and
		// getResultSetConcurrency report.
		this.handler = connection.implConnection.createStatementHandler(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// The statement keeps its own warning chain, built with the connection's error messages.
		this.handler.warnings = new BaseWarnings(connection.exceptions);
		connection.statements.add(this);
	}

	static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * Runs the handler's statement and takes its first result: the rows of a result set, or else
	 * the update count.
	 */
	boolean run() throws SQLException {
		connection.checkOpen();
		if (closed) {
			throw connection.exceptions.createException(6002, "HY010");
		}
		// Closes any earlier result set and resets the count before the new execution.
		closeResult();
		// Auto-commit is read at each run, so a change made between executions applies to the next
		// one.
		handler.autoCommit = connection.getAutoCommit();
		handler.warnings.clear();
		runHandler(false);
		ExecutionOptions rows;
		ColumnDescriptors columns;
		// State 2 takes rows from createResults and describes the columns afresh; any other state
		// uses the rows and columns the handler already holds.
		if (handler.getResultState() == 2) {
			rows = handler.createResults();
			columns = handler.describeColumns(null);
		} else {
			rows = handler.getResultRows();
			columns = handler.getResultColumns();
		}
		// Null rows means there is no result set, so the update count is kept and execute returns
		// false.
		if (rows != null) {
			resultSet = new BaseResultSet(this, connection, rows, columns);
			return true;
		}
		updateCount = handler.getUpdateCount();
		return false;
	}

	/**
	 * Runs the handler's execution or batch; meanwhile the connection's warning chain, where the
	 * warnings of the reply go, is the statement's.
	 */
	void runHandler(boolean batch) throws SQLException {
		connection.checkOpen();
		// The timeout is applied before every execution, so a value set with setQueryTimeout holds
		// from the next run on.
		handler.applyQueryTimeout(handler.queryTimeout);
		// The connection's chain is saved and the statement's installed, so warnings recorded
		// while the reply is read end up on the statement.
		BaseWarnings own = connection.implConnection.warnings;
		connection.implConnection.warnings = handler.warnings;
		try {
			if (batch) {
				handler.executeBatch();
			} else {
				handler.execute();
			}
		} finally {
			// This runs in finally, so the connection gets its own chain back even when execution
			// fails.
			connection.implConnection.warnings = own;
		}
	}

	private void closeResult() throws SQLException {
		updateCount = -1;
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
	}

	/**
	 * hasRows is what execute returned; SQL that gave only an update count fails with 6006, state
	 * 07000.
	 */
	ResultSet queryResult(boolean hasRows) throws SQLException {
		if (!hasRows) {
			throw connection.exceptions.createException(6006, "07000");
		}
		return resultSet;
	}

	/**
	 * SQL that gave rows fails with 6007, state 07000; the result set stays open as the current
	 * result.
	 */
	int updateResult(boolean hasRows) throws SQLException {
		if (hasRows) {
			throw connection.exceptions.createException(6007, "07000");
		}
		return updateCount;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		handler.initialize(new StatementDescriptor(sql));
		return run();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		return queryResult(execute(sql));
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return updateResult(execute(sql));
	}

	@Override
	public ResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public int getUpdateCount() {
		return updateCount;
	}

	/**
	 * A statement gives one result, so this closes it and reports no more.
	 */
	@Override
	public boolean getMoreResults() throws SQLException {
		closeResult();
		return false;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		// The current argument is ignored and the result is always closed.
		return getMoreResults();
	}

	@Override
	public void addBatch(String sql) {
		batch.add(sql);
	}

	@Override
	public void clearBatch() {
		batch.clear();
	}

	/**
	 * Runs each SQL of the batch in turn; a failure (a query is refused) ends the batch with the
	 * counts gathered so far.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		// The array is sized before anything runs; an empty batch returns an empty array without
		// running the handler.
		int[] counts = new int[batch.size()];
		// Closes any current result and resets the update count before the batch starts.
		getMoreResults();
		handler.warnings.clear();
		try {
			for (int i = 0; i < counts.length; i++) {
				try {
					// one row without parameters, so that the handler applies the batch type of this SQL
					handler.initialize(new StatementDescriptor(batch.get(i)));
					handler.parameterSets = new com.ellefen.ddhybridutil.ParameterList();
					handler.parameterSets.add(new ParameterSource(0));
					runHandler(true);
					// Only the first count is taken, since each SQL runs with exactly one
					// parameter row.
					counts[i] = handler.getUpdateCounts()[0];
				} catch (SQLException e) {
					// The counts hold only the i entries that finished; a failure at the third SQL
					// gives a two-element array.
					throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), java.util.Arrays.copyOf(counts, i), e);
				}
			}
		} finally {
			// Runs in finally, so a failed batch is not run again by a later executeBatch.
			batch.clear();
		}
		return counts;
	}

	@Override
	public int getMaxRows() {
		return handler.maxRows;
	}

	@Override
	public void setMaxRows(int max) {
		handler.maxRows = max;
	}

	@Override
	public int getQueryTimeout() {
		return handler.queryTimeout;
	}

	/**
	 * The timeout goes to the server with each execution, and also bounds the wait for the rest
	 * of a result.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		handler.queryTimeout = seconds;
	}

	@Override
	public void cancel() throws SQLException {
		handler.cancel();
	}

	@Override
	public void close() throws SQLException {
		// The flag makes a second close do nothing, so the result and the handler are released
		// only once.
		if (!closed) {
			closeResult();
			handler.close();
			closed = true;
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public SQLWarning getWarnings() {
		// Reads the statement's chain, where runHandler routes the warnings of each reply.
		return handler.warnings.get();
	}

	@Override
	public void clearWarnings() {
		handler.warnings.clear();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public int getResultSetType() {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public int getResultSetConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getResultSetHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * Ignored, since results are only read forward.
	 */
	@Override
	public void setFetchDirection(int direction) {
	}

	/**
	 * Reports 0, and setFetchSize ignores its argument.
	 */
	@Override
	public int getFetchSize() {
		return 0;
	}

	@Override
	public void setFetchSize(int rows) {
	}

	@Override
	public int getMaxFieldSize() {
		return 0;
	}

	@Override
	public void setMaxFieldSize(int max) {
	}

	@Override
	public void setEscapeProcessing(boolean enable) {
	}

	/**
	 * Cursor names, generated keys and closeOnCompletion are not supported and throw
	 * SQLFeatureNotSupportedException.
	 */
	@Override
	public void setCursorName(String name) throws SQLException {
		throw unsupported();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw unsupported();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw unsupported();
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw unsupported();
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw unsupported();
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw unsupported();
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw unsupported();
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setPoolable(boolean poolable) {
	}

	@Override
	public boolean isPoolable() {
		return false;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw unsupported();
	}

	@Override
	public boolean isCloseOnCompletion() {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object's own types can be unwrapped; any other interface is reported as
		// unsupported.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw unsupported();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
