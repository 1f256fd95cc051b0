package com.ellefen.jdbc.ddhybridbase;

import java.io.InputStream;
import java.util.Properties;

/**
 * The message texts of a driver: the base texts (BaseMessages.properties)
 * and the driver's local texts (its LocalMessages class).
 */
public class BaseMessages {
	private static final Properties baseTexts = new Properties();
	private final BaseLocalMessages localMessages;

	static {
		try (InputStream in = BaseMessages.class.getResourceAsStream("BaseMessages.properties")) {
			baseTexts.load(in);
		} catch (Exception e) {
			// no base texts
		}
	}

	/**
	 * @param className the driver class name; its package holds
	 *                  &lt;brand&gt;LocalMessages
	 */
	public BaseMessages(String className) {
		BaseLocalMessages local;
		try {
			String pkg = className.substring(0, className.lastIndexOf('.') + 1);
			local = (BaseLocalMessages) Class.forName(pkg + DriverContext.getBrandName(className) + "LocalMessages")
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			local = new BaseLocalMessages();
		}
		localMessages = local;
	}

	public BaseLocalMessages getLocalMessages() {
		return localMessages;
	}

	/**
	 * Returns the formatted text of the message, led by the driver's prefix
	 * when withPrefix is set.
	 */
	public String getMessage(int id, String[] args, boolean withPrefix) {
		String text = baseTexts.getProperty(Integer.toString(id));
		if (text == null)
			text = localMessages.getMessage(id, null);
		if (text == null)
			text = "Message " + id;
		text = BaseLocalMessages.format(text, args);
		return withPrefix ? getPrefix() + text : text;
	}

	/** The driver's prefix of every message, such as [Vendor][Brand JDBC Driver]. */
	public String getPrefix() {
		String prefix = localMessages.getText("prefix");
		return prefix == null ? "" : prefix;
	}
}
