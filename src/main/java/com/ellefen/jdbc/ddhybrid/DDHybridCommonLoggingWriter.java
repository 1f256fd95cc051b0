package com.ellefen.jdbc.ddhybrid;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The spy log writer that getSpyLogOptions names: each flushed line goes to
 * the java.util.logging logger of the given name, at FINER.
 */
public class DDHybridCommonLoggingWriter extends Writer {
	private final Logger logger;
	private final StringBuilder line = new StringBuilder();

	public DDHybridCommonLoggingWriter(String loggerName) {
		logger = Logger.getLogger(loggerName);
	}

	@Override
	public void write(char[] c, int off, int len) {
		// Text is only buffered; nothing reaches the logger until flush or close.
		line.append(c, off, len);
	}

	@Override
	public void flush() {
		// An empty buffer logs nothing, so repeated flushes add no blank records.
		if (line.length() > 0)
			logger.log(Level.FINER, line.toString());
		line.setLength(0);
	}

	@Override
	public void close() {
		flush();
	}
}
