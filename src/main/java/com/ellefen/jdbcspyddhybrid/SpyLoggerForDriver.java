package com.ellefen.jdbcspyddhybrid;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

/**
 * The spy logger of a connection: takes the parsed SpyAttributes and writes
 * the log lines of the spied objects to the writer they name.
 */
public class SpyLoggerForDriver {
	private Writer writer;
	boolean logStreams;
	private int lastId;

	/**
	 * log=(generic)class:name makes the writer, an instance of class built
	 * with name; logIS=yes also logs the data of streams. A writer that does
	 * not load (or no log option) throws, and the spy is not used.
	 */
	public void setOptions(Properties options) throws Exception {
		String log = options.getProperty("log");
		// "(file)java.io.FileWriter:spy.log" gives a java.io.FileWriter built with "spy.log";
		// without ")" the class name starts at 0. A missing colon or log option throws.
		int colon = log.indexOf(':');
		writer = (Writer) Class.forName(log.substring(log.indexOf(')') + 1, colon).trim())
				.getConstructor(String.class).newInstance(log.substring(colon + 1));
		logStreams = "yes".equalsIgnoreCase(options.getProperty("logIS"));
	}

	/**
	 * Synchronized so lines of calls from several threads do not interleave; each line is flushed.
	 */
	synchronized void println(String line) {
		try {
			writer.write(line);
			writer.flush();
		} catch (IOException e) {
			// the log is lost, the call goes on
		}
	}

	/**
	 * Ids start at 1 and are shared by all objects and streams of this logger.
	 */
	synchronized int nextId() {
		return ++lastId;
	}
}
