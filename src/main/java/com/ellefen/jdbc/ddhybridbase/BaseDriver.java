package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ConsoleLogHandler;
import com.ellefen.ddhybridutil.LoggerConfig;
import com.ellefen.jdbcspyddhybrid.SpyClassUtility;
import com.ellefen.jdbcspyddhybrid.SpyLoggerForDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A basic driver in the style of Hybrid.
 */
public abstract class BaseDriver implements Driver {
	private static String footprint = "$Revision: #1 $";
	/**
	 * Built once by loadErrorMessages; each caller gets a new factory made from its messages.
	 */
	public ErrorMessages errorMessages;

	/**
	 * Returns the driver version message for the given driver class name,
	 * or null if it cannot be built.
	 */
	public static String getVersionString(String className) {
		// Stays null when any step fails; the failure message goes to System.err.
		String versionStr = null;

		try {
			BaseMessages m = new BaseMessages(className);
			String[] args = new String[1];
			BaseConnection conn = DriverContext.createConnection(className);
			// A connection that is never opened is enough to read the driver version from its
			// metadata.
			args[0] = DriverContext.classCreator.createMetaData(conn,
							null)
							.getDriverVersion();
			versionStr = m.getMessage(6016, args, false);
		} // try
		catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return versionStr;
	}

	/**
	 * Prints the driver version string to System.out
	 */
	protected static void printVersion(BaseDriver self) {
		try {
			String className = DriverContext.getClassName(self);
			BaseMessages m = new BaseMessages(className);
			String[] args = new String[1];
			BaseConnection conn = DriverContext.createConnection(className);
			args[0] = DriverContext.classCreator.createMetaData(conn,
					null).getDriverVersion();
			System.out.println(m.getMessage(6016, args, false));
			System.out.flush();
		} // try
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
	} // printVersion()

	/**
	 * Registers the driver with DriverManager
	 */
	protected static void registerDriver(BaseDriver em) {
		try {
			// Registration failures are ignored, so the driver may stay unregistered with no error
			// shown.
			DriverManager.registerDriver(em);
		} // try
		catch (Exception e) {
			// carry on
		}
	} // registerDriver()

	/**
	 * Checks whether the URL parser of this driver accepts the URL.
	 */
	@Override
	public final boolean acceptsURL(String url) throws SQLException {
		String className = DriverContext.getClassName(this);
		return DriverContext.getURLParser(className).parseURL(className, url, null);
	}

	/**
	 * Opens a connection for the URL, wrapped by the spy logger when
	 * SpyAttributes are given.
	 */
	@Override
	public final java.sql.Connection connect(String url, Properties infoProperties) throws SQLException {
		String className = DriverContext.getClassName(this);
		BaseConnection conn = DriverContext.createConnection(className);
		ConnectionProperties props = new ConnectionProperties(conn
				.defaultProperties);
		Connection result = null;
		String spyAttr = null;
		ErrorMessages errorMessages = loadErrorMessages();
		// Is this a url I can handle?
		BaseURLParser urlParser = DriverContext.getURLParser(className);
		if (urlParser.parseURL(className, url, props)) {

			// Look for SPYATTRIBUTES in either url or connection properties
			String propertiesSpyAttr = null;
			String urlSpyAttr = props.getValue("SpyAttributes");
			if (infoProperties != null) {
				Enumeration myEnum = infoProperties.propertyNames();
				while (myEnum.hasMoreElements()) {
					String key = (String) myEnum.nextElement();

					// The key is matched trimmed and case-insensitively; with several matches the
					// last one enumerated wins.
					if (key.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
						propertiesSpyAttr = infoProperties.getProperty(key);
					}
				}
			}
			// A value from the properties wins over one in the URL; the URL value is removed from
			// props whenever there is one.
			if (urlSpyAttr == null) {
				spyAttr = propertiesSpyAttr;
			} else {
				props.remove("SpyAttributes");
				if (propertiesSpyAttr == null) {
					spyAttr = urlSpyAttr;
				} else {
					spyAttr = propertiesSpyAttr;
				}
			}

			// convert info properties to ConnectionProperties
			if (infoProperties != null) {
				props.addProperties(infoProperties);
			}

			// apply SpyAttributes filter
			spyAttr = filterAttributes(spyAttr, props);

			// Read before initialize and the property set run, so null means the caller supplied
			// no loginTimeout.
			String loginTimeout = props.getValue("loginTimeout");

			// apply defaults, fill out ConnectionProperties
			conn.implConnection.initialize(props, conn, errorMessages);

			// apply properties and connect
			PropertySet propertySet = conn.getPropertySet();
			props.applyPropertySet(propertySet);
			// Without a caller value, a non-zero DriverManager login timeout is used; otherwise 0
			// is set only when the property set has no loginTimeout entry.
			if (loginTimeout == null) {
				int ltimeout = DriverManager.getLoginTimeout();
				if (ltimeout != 0) {
					props.setValue("LOGINTIMEOUT", String.valueOf(ltimeout));
				} else {
					if (propertySet.findProperty("loginTimeout") == null) {
						props.setValue("loginTimeout", "0");
					}
				}
			}

			try {
				props.validate(propertySet, errorMessages);
				conn.open(props, errorMessages, createLogger(props));
			} catch (SQLException sqe) {
				// A failure while closing is chained to the original exception, which is the one
				// rethrown.
				try {
					conn.close();
				} catch( SQLException sqe2) {
					sqe.setNextException( sqe2);
				}
				conn =null;
				throw sqe;
			}

			result = conn;
		} // if recognized
		else if (!urlParser.parseURL(className, url, null)) {
			conn = null;
		} else {
			throw errorMessages.createException(6030);
		} // if accepted

		if (result == null)
			return result;
		if (spyAttr != null) // SpyAttributes
		{
			// Any failure building the spy wrapper returns the plain connection instead of failing
			// the connect.
			try {
				props.setValue("SPYATTRIBUTES", spyAttr);

				// One enclosing parenthesis is stripped from each end independently; an empty
				// value makes charAt throw and ends in the catch below.
				if (spyAttr.charAt(0) == '(') { // don't allow parens
					spyAttr = spyAttr.substring(1);
				}
				if (spyAttr.charAt(spyAttr.length() - 1) == ')') {
					spyAttr = spyAttr.substring(0, spyAttr.length() - 1);
				}
				SpyLoggerForDriver logger = new SpyLoggerForDriver();
				// Create the SpyAttributes and pass them to the logger.
				logger.setOptions(BaseConnection
						.parseSpyAttributes(spyAttr));

				Connection sc = SpyClassUtility.wrapConnection(conn,
						logger);
				return sc;
			} catch (Exception spyerr)
			{
				// ignore the failure of spy to load - return the real
				// connection
				return result;
			}
		} else
			return result;
	}

	@Override
	public final int getMajorVersion() {
		return BaseDatabaseMetaData.getVersionNumber("driverMajorVersion", this);
	}

	@Override
	public final int getMinorVersion() {
		return BaseDatabaseMetaData.getVersionNumber("driverMinorVersion", this);
	}

	@Override
	public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		//attempt to load the passed-in url
		String className = DriverContext.getClassName(this);
		BaseURLParser urlParser = DriverContext.getURLParser(className);
		DriverPropertyInfo[] ret = null;
		if (urlParser.parseURL(className, url, null)) {
			//only return properties if we understand this url
			BaseConnection conn = DriverContext.createConnection(className);
			ret = conn.getPropertySet().getDriverPropertyInfo();
		}
		//if invalid url, return null
		return ret;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always throws; this driver exposes no parent logger.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public final boolean jdbcCompliant() {
		// all drivers support this
		return true;
	}

	// private util to load the error messages on demand
	private final synchronized ErrorMessages loadErrorMessages()
			throws SQLException {
		// load once
		if (errorMessages == null) {
			// The method is synchronized so concurrent connects build the cached factory only
			// once.
			try {
				errorMessages = DriverContext.classCreator
						.createErrorFactory(DriverContext.getClassName(this));
			} // try
			catch (SQLException se)
			{
				throw se;
			}
		} // if no error messages

		// return a copy built from the cached messages
		ErrorMessages ret = null;
		try {
			ret = DriverContext.classCreator
					.createMessageFactory(errorMessages.getMessages(),
							errorMessages.loadsExternalErrorXml());
		} // try
		catch (SQLException se) {
			// let it go
			throw se;
		} //catch
		return ret;
	} //loadErrorMessages()

	// Builds the logger configuration of a connection; debug_to_standard_out=true adds a console handler
	public static LoggerConfig createLogger(ConnectionProperties props) {
		// Any failure reading the property is ignored and a config without the console handler is
		// returned.
		LoggerConfig logConfig = new LoggerConfig();
		try {
		String trc = props.getValue("debug_to_standard_out");
		if( trc != null && trc.equalsIgnoreCase("true")) {
		logConfig.addHandler( new ConsoleLogHandler());
		}
		} catch( Exception e) {
		}
		return logConfig;
	}

	/**
	 * Hook for subclasses to rewrite SpyAttributes; here the value, null included, is returned
	 * unchanged.
	 */
	protected String filterAttributes(String spyAttr,
			ConnectionProperties props) {
		return spyAttr;
	}

}
