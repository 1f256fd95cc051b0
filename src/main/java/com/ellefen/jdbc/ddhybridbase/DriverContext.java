package com.ellefen.jdbc.ddhybridbase;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * What the base layer knows of the driver: its class name, brand, URL parser
 * and class creator, which the driver sets when it is loaded.
 */
public class DriverContext {
	/**
	 * Static, so one creator serves every driver class in this class loader; createConnection uses
	 * whichever was set last.
	 */
	public static BaseClassCreator classCreator;
	private static final BaseURLParser urlParser = new BaseURLParser();

	public static String getClassName(Driver driver) {
		return driver.getClass().getName();
	}

	/** The brand of a driver class: its simple name without "Driver". */
	public static String getBrandName(String className) {
		String name = className.substring(className.lastIndexOf('.') + 1);
		// For "a.b.SampleDriver" this gives "Sample"; 6 is the length of "Driver". A name without
		// a dot is used whole.
		return name.endsWith("Driver") ? name.substring(0, name.length() - 6) : name;
	}

	public static BaseURLParser getURLParser(String className) {
		// The class name is not used; every driver gets the same parser.
		return urlParser;
	}

	/**
	 * A new, unopened connection of the driver; loading the driver class sets
	 * the class creator.
	 */
	public static BaseConnection createConnection(String className) throws SQLException {
		try {
			// Loading runs the driver's static initializer; a missing class becomes SQLState
			// 08001.
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new SQLException(e.toString(), "08001", e);
		}
		return classCreator.createConnection();
	}
}
