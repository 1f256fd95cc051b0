package com.ellefen.jdbc.ddhybridbase;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The property values of one connection; names are not case sensitive.
 */
public class ConnectionProperties {
	/**
	 * Keys compare without case, so "USER" and "user" are one entry; a later put keeps the first
	 * spelling of the key and takes the new value.
	 */
	private final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ConnectionProperties(Properties defaults) {
		addProperties(defaults);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	public char[] getUser() {
		String user = getValue("user");
		return user == null ? null : user.toCharArray();
	}

	public char[] getPassword() {
		String password = getValue("password");
		return password == null ? null : password.toCharArray();
	}

	/** @throws NumberFormatException when the value is missing or not a number */
	public int getInt(String key) {
		return Integer.parseInt(getValue(key));
	}

	public void addProperties(Properties properties) {
		// Names are trimmed and values are not; stringPropertyNames also lists names that come
		// only from the Properties' own defaults.
		for (String name : properties.stringPropertyNames())
			setValue(name.trim(), properties.getProperty(name));
	}

	/** Gives every property that has no value its default. */
	public void applyPropertySet(PropertySet propertySet) {
		for (DriverPropertyInfo info : propertySet.getProperties()) {
			// Only a null value is filled; an empty string set by the caller stays empty.
			if (getValue(info.name) == null && info.value != null)
				setValue(info.name, info.value);
		}
	}

	/**
	 * Checks that each required property has a value (6097) and that a value
	 * is one of the property's choices (6103).
	 */
	public void validate(PropertySet propertySet, ErrorMessages exceptions) throws SQLException {
		for (DriverPropertyInfo info : propertySet.getProperties()) {
			String value = getValue(info.name);
			// An empty string counts as missing for a required property.
			if (info.required && (value == null || value.length() == 0))
				throw exceptions.createException(6097, new String[] { info.name }, "08001");
			// A null value skips the choice check; an empty value must still match one of the
			// choices.
			if (info.choices != null && value != null) {
				boolean found = false;
				for (String choice : info.choices)
					found |= choice.equalsIgnoreCase(value);
				if (!found)
					throw exceptions.createException(6103, new String[] { info.name + "=" + value }, "08001");
			}
		}
	}
}
