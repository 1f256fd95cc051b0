package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLWarning;

/**
 * The chain of warnings of a connection or a statement.
 */
public class BaseWarnings {
	private final ErrorMessages exceptions;
	private SQLWarning first;

	public BaseWarnings(ErrorMessages exceptions) {
		this.exceptions = exceptions;
	}

	public void addWarning(int id) {
		// SQLSTATE 01000, with the message id as vendor code.
		addWarning(id, null, "01000", id);
	}

	public void addWarning(int id, String[] args) {
		addWarning(id, args, "01000", id);
	}

	public void addWarning(int id, String[] args, String sqlState, int vendorCode) {
		SQLWarning warning = new SQLWarning(exceptions.getMessages().getMessage(id, args, true), sqlState, vendorCode);
		// setNextWarning appends at the end of the chain, so warnings keep their order.
		if (first == null)
			first = warning;
		else
			first.setNextWarning(warning);
	}

	/** The first warning of the chain, or null. */
	public SQLWarning get() {
		return first;
	}

	public void clear() {
		// Drops the whole chain.
		first = null;
	}
}
