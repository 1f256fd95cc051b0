package com.ellefen.jdbcspyddhybrid;

import java.sql.Connection;

/**
 * Wraps JDBC objects for spy logging.
 */
public class SpyClassUtility {

	/** Spy logging is not written yet: the connection is returned as it is. */
	public static Connection wrapConnection(Connection connection, SpyLoggerForDriver logger) {
		return connection;
	}
}
