package com.ellefen.jdbcspyddhybrid;

import java.util.Properties;

/**
 * The spy logger of a connection; it holds the parsed SpyAttributes.
 */
public class SpyLoggerForDriver {
	Properties options;

	public void setOptions(Properties options) {
		this.options = options;
	}
}
