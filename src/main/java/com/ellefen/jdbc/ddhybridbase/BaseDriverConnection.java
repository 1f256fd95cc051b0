package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * The driver's side of a connection, under a BaseConnection. A driver
 * extends it and fills in the hooks.
 */
public abstract class BaseDriverConnection {
	public ErrorMessages exceptions;
	public BaseWarnings warnings;
	public ConnectionProperties connectProperties;
	public BaseConnection baseConnection;
	public int requestSequence;
	public int serverOption;
	public boolean serverOptionEnabled;

	/**
	 * Hands the connection its properties and its error factory, before the
	 * property set is built and the connection is opened.
	 */
	public void initialize(ConnectionProperties props, BaseConnection connection, ErrorMessages exceptions) {
		this.connectProperties = props;
		this.baseConnection = connection;
		this.exceptions = exceptions;
		this.warnings = new BaseWarnings(exceptions);
		connection.exceptions = exceptions;
	}

	/** Records the option the server announced at login. */
	protected void applyServerOption(int option) {
		serverOption = option;
	}

	/** The reader of one column kind; null for a kind the driver does not read. */
	public BaseData createValueHandler(int jdbcType, ColumnInfo info) {
		return null;
	}

	protected abstract ConnectionInfo getProtocolHandler() throws SQLException;

	protected abstract boolean isStreamingSupported();

	/** Adds the driver's properties and their defaults to ps. */
	protected abstract void initProperties(PropertySet ps);

	public abstract int getDriverTypeCode();

	public abstract void connect() throws SQLException;

	protected abstract String getProductName() throws SQLException;

	public abstract void logout() throws SQLException;

	/** Throws unless the connection may leave auto-commit mode. */
	protected abstract void verifyNoTransactions() throws SQLException;

	/** Throws unless a transaction can really be rolled back. */
	protected abstract void verifyTransactionsEnabled() throws SQLException;

	public abstract boolean supportsScrollableResults();

	public abstract boolean supportsTransactions();

	protected abstract void resetWarnings() throws SQLException;

	protected abstract void clearState() throws SQLException;

	protected abstract StatementHandler createStatementHandler(int rsType, int rsConcurrency) throws SQLException;

	public abstract int[] getProtocolVersions() throws SQLException;
}
