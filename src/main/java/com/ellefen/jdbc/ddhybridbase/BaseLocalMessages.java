package com.ellefen.jdbc.ddhybridbase;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The driver-dependent message texts, read from the resource named after the
 * runtime class (for example DDHybridLocalMessages.properties beside it).
 */
public class BaseLocalMessages {
	private final Properties texts = new Properties();

	public BaseLocalMessages() {
		try (InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + ".properties")) {
			if (in != null)
				texts.load(in);
		} catch (Exception e) {
			// no local texts
		}
	}

	/**
	 * Returns the text of the message, formatted with args; without args the
	 * text is returned as it stands. Null if the message is not known.
	 */
	public String getMessage(int id, String[] args) {
		return format(texts.getProperty(Integer.toString(id)), args);
	}

	String getText(String key) {
		return texts.getProperty(key);
	}

	static String format(String text, String[] args) {
		if (text == null || args == null)
			return text;
		return MessageFormat.format(text, (Object[]) args);
	}
}
