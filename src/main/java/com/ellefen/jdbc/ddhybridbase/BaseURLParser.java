package com.ellefen.jdbc.ddhybridbase;

import java.util.Locale;

/**
 * Parses the driver's URL: jdbc:ellefen:&lt;brand&gt;://host[:port][;property=value]...
 */
public class BaseURLParser {

	/**
	 * Without props, tells whether the URL has the driver's form. With props,
	 * also puts serverName, portNumber and the properties of the URL into props;
	 * false if the port or a property is malformed.
	 */
	public boolean parseURL(String className, String url, ConnectionProperties props) {
		String prefix = "jdbc:ellefen:" + DriverContext.getBrandName(className).toLowerCase(Locale.ROOT) + "://";
		// The prefix is compared ignoring case.
		if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
			return false;
		if (props == null)
			return true;
		String[] parts = url.substring(prefix.length()).split(";(?![^()]*\\))"); // not the ; inside (...)
		String host = parts.length == 0 ? "" : parts[0];
		// The last colon splits off the port: db1:1521 gives serverName db1 and portNumber 1521;
		// an empty or non-numeric port fails.
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			String port = host.substring(colon + 1);
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				return false;
			}
			// props may already hold the port when a later property fails.
			props.setValue("portNumber", port);
			host = host.substring(0, colon);
		}
		if (host.length() > 0)
			props.setValue("serverName", host);
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].trim().length() == 0)
				continue;
			int eq = parts[i].indexOf('=');
			// A part without '=' or with an empty name fails; blank parts, as after a trailing
			// ';', are skipped.
			if (eq <= 0)
				return false;
			// The name is trimmed; the value is kept as written.
			props.setValue(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		return true;
	}
}
