package com.ellefen.jdbc.ddhybridbase;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions from message numbers and other failures.
 */
public class ErrorMessages {
	private final BaseMessages messages;
	private final boolean loadExternalErrorXml;

	public ErrorMessages(BaseMessages messages, boolean loadExternalErrorXml) {
		this.messages = messages;
		this.loadExternalErrorXml = loadExternalErrorXml;
	}

	public BaseMessages getMessages() {
		return messages;
	}

	public boolean loadsExternalErrorXml() {
		return loadExternalErrorXml;
	}

	public SQLException createException(int id) {
		// HY000 is the general-error SQLState.
		return createException(id, null, "HY000");
	}

	public SQLException createException(int id, String sqlState) {
		return createException(id, null, sqlState);
	}

	public SQLException createException(int id, String[] args, String sqlState) {
		// The message number is also the vendor code.
		return new SQLException(messages.getMessage(id, args, true), sqlState, id);
	}

	public SQLException createException(int id, String[] args, String sqlState, String origin) {
		return createException(messages.getMessage(id, args, false), sqlState, id, origin);
	}

	/**
	 * Returns e itself when it is an SQLException, else an SQLException with
	 * its message (SQLState 08S01 for an IOException, HY000 otherwise).
	 */
	public SQLException createException(Exception e) {
		if (e instanceof SQLException)
			return (SQLException) e;
		// 08S01 is the communication-link-failure SQLState.
		return createException(e, e instanceof IOException ? "08S01" : "HY000");
	}

	public SQLException createException(Exception e, String sqlState) {
		// A null message falls back to toString, which names the exception class.
		String text = e.getMessage() == null ? e.toString() : e.getMessage();
		// Vendor code 0; e is kept as the cause.
		return new SQLException(messages.getPrefix() + text, sqlState, 0, e);
	}

	/**
	 * An exception reported by a component, named by origin (null for none).
	 */
	public SQLException createException(String message, String sqlState, int vendorCode, String origin) {
		// Origin "X" and message "m" give "[X]m", with no space, after the prefix.
		String text = origin == null ? message : "[" + origin + "]" + message;
		// Unlike createException(Exception, String), no cause is attached.
		return new SQLException(messages.getPrefix() + text, sqlState, vendorCode);
	}
}
