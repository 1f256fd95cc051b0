/*
 * Wraps JDBC interfaces in dynamic proxies whose Spy handler logs each call, passes it by
 * reflection to the real object, and logs the result. Wrapping a connection therefore spreads the
 * logging to the statements, result sets and metadata reached from it. Every proxy and stream spy
 * of one logger takes its number from the same nextId counter, so names such as Connection[1] and
 * Statement[2] are unique in that log.
 */
package com.ellefen.jdbcspyddhybrid;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps JDBC objects for spy logging: each call is logged with its arguments,
 * then made on the real object, then its result (or exception) is logged.
 * The JDBC objects a call returns are wrapped too; with logIS=yes the streams
 * passed in and handed out log the data read from them.
 */
public class SpyClassUtility {
	/**
	 * Checked against the declared return type exactly, so a result is wrapped only when its
	 * method declares one of these interfaces.
	 */
	private static final List<Class<?>> SPIED = List.of(Connection.class, Statement.class,
			PreparedStatement.class, CallableStatement.class, ResultSet.class, DatabaseMetaData.class,
			ResultSetMetaData.class);

	public static Connection wrapConnection(Connection connection, SpyLoggerForDriver logger) {
		return (Connection) wrap(connection, Connection.class, logger, null, null);
	}

	/**
	 * The proxy implements type alone. The handler keeps the object that returned target and that
	 * object's proxy, so a later call that hands the parent back yields the same proxy.
	 */
	private static Object wrap(Object target, Class<?> type, SpyLoggerForDriver logger, Object parent,
			Object parentProxy) {
		return Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(), new Class<?>[] { type },
				new Spy(target, type.getSimpleName() + "[" + logger.nextId() + "]", logger, parent, parentProxy));
	}

	/**
	 * Arrays.deepToString on a one-element array prints nested array contents and null, and then
	 * the outer brackets are cut: byte[]{1, 2} gives [1, 2], and the String abc gives abc.
	 */
	private static String text(Object o) {
		String s = Arrays.deepToString(new Object[] { o });
		return s.substring(1, s.length() - 1);
	}

	private static Object spyStream(Object o, SpyLoggerForDriver logger) {
		if (!logger.logStreams)
			return o;
		if (o instanceof InputStream)
			return new SpyInputStream((InputStream) o, "InputStream[" + logger.nextId() + "]", logger);
		if (o instanceof Reader)
			return new SpyReader((Reader) o, "Reader[" + logger.nextId() + "]", logger);
		return o;
	}

	private static class Spy implements InvocationHandler {
		private final Object target;
		private final String name;
		private final SpyLoggerForDriver logger;
		// the object that handed this one out, and its spy (getConnection, getStatement)
		private final Object parent;
		private final Object parentProxy;

		Spy(Object target, String name, SpyLoggerForDriver logger, Object parent, Object parentProxy) {
			this.target = target;
			this.name = name;
			this.logger = logger;
			this.parent = parent;
			this.parentProxy = parentProxy;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods are answered by the proxy itself and not logged: equals by proxy
			// identity, hashCode by identity hash, and toString by the spy's name. That name is
			// what text prints for a wrapped argument or result.
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return name;
				}
			}
			StringBuilder call = new StringBuilder(name).append('.').append(method.getName()).append('(');
			for (int i = 0; args != null && i < args.length; i++) {
				// Stream arguments are replaced in args before the call, so the real object reads
				// through the spy and the log shows the stream's name.
				args[i] = spyStream(args[i], logger);
				call.append(i == 0 ? "" : ", ").append(text(args[i]));
			}
			logger.println(call.append(')').toString());
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// The reflection wrapper is dropped, so after logging the caller sees the real
				// object's own exception, such as its SQLException.
				logger.println("EXCEPTION: " + e.getCause());
				throw e.getCause();
			}
			// A result that is the parent, as with a statement's getConnection, gets the parent's
			// existing proxy instead of a second wrapper. Other spied results are wrapped with
			// this object as their parent.
			if (result != null && result == parent)
				result = parentProxy;
			else if (result != null && SPIED.contains(method.getReturnType()))
				result = wrap(result, method.getReturnType(), logger, target, proxy);
			else
				result = spyStream(result, logger);
			logger.println(method.getReturnType() == void.class ? "OK" : "OK (" + text(result) + ")");
			return result;
		}
	}

	private static class SpyInputStream extends FilterInputStream {
		private final String name;
		private final SpyLoggerForDriver logger;

		SpyInputStream(InputStream in, String name, SpyLoggerForDriver logger) {
			super(in);
			this.name = name;
			this.logger = logger;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			logger.println(name + ".read() = " + b);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// At the end of the stream n is -1, so Math.max keeps the copied range empty instead
			// of negative.
			int n = super.read(b, off, len);
			logger.println(name + ".read(" + len + ") = " + n + " "
					+ Arrays.toString(Arrays.copyOfRange(b, off, off + Math.max(n, 0))));
			return n;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static class SpyReader extends FilterReader {
		private final String name;
		private final SpyLoggerForDriver logger;

		SpyReader(Reader in, String name, SpyLoggerForDriver logger) {
			super(in);
			this.name = name;
			this.logger = logger;
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			logger.println(name + ".read() = " + c);
			return c;
		}

		@Override
		public int read(char[] c, int off, int len) throws IOException {
			int n = super.read(c, off, len);
			logger.println(name + ".read(" + len + ") = " + n + " \"" + new String(c, off, Math.max(n, 0)) + "\"");
			return n;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
