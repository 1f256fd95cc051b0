/*
 * Keeps the driver's known properties in the order they were added, keyed by upper-cased name, so
 * that they can be looked up and reported as DriverPropertyInfo.
 */
package com.ellefen.jdbc.ddhybridbase;

import java.sql.DriverPropertyInfo;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The connection properties a driver knows, with their defaults.
 */
public class PropertySet {
	private final LinkedHashMap<String, DriverPropertyInfo> properties = new LinkedHashMap<String, DriverPropertyInfo>();

	public void addProperty(String name, String description, String defaultValue, String[] choices, boolean required) {
		DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
		info.description = description;
		info.choices = choices;
		info.required = required;
		// Locale.ROOT keeps the key independent of the default locale. Adding a name again, in any
		// case, replaces the earlier info but keeps its first position.
		properties.put(name.toUpperCase(Locale.ROOT), info);
	}

	/** The property of that name (any case), or null. */
	public DriverPropertyInfo findProperty(String name) {
		return properties.get(name.toUpperCase(Locale.ROOT));
	}

	public DriverPropertyInfo[] getDriverPropertyInfo() {
		return properties.values().toArray(new DriverPropertyInfo[0]);
	}

	/**
	 * A live view of the map's values rather than a copy, in the order the properties were first
	 * added.
	 */
	Collection<DriverPropertyInfo> getProperties() {
		return properties.values();
	}
}
