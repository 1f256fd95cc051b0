/*
 * Stand-in for the hybrid SQL service (see StandInService): one logged-in session. It answers the
 * driver's requests as the driver's StatementExecutor, HybridRequestHandler and HttpTransport write
 * and read them, running every statement and metadata request for real on the session's own H2
 * connection.
 */
package com.ellefen.stub.service;

import com.ellefen.ddhybridcloud.message.AuxiliaryStringMessage;
import com.ellefen.ddhybridcloud.message.BooleanPairMessage;
import com.ellefen.ddhybridcloud.message.CatalogListMessage;
import com.ellefen.ddhybridcloud.message.CatalogTypesMessage;
import com.ellefen.ddhybridcloud.message.ConnectionSettingsMessage;
import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridcloud.message.ExtendedLabelMessage;
import com.ellefen.ddhybridcloud.message.FourStringMessage;
import com.ellefen.ddhybridcloud.message.IntArrayMessage;
import com.ellefen.ddhybridcloud.message.LoginMessage;
import com.ellefen.ddhybridcloud.message.Message;
import com.ellefen.ddhybridcloud.message.MessageValue;
import com.ellefen.ddhybridcloud.message.NamedObjectMessage;
import com.ellefen.ddhybridcloud.message.PlainStringMessage;
import com.ellefen.ddhybridcloud.message.SchemaListMessage;
import com.ellefen.ddhybridcloud.message.ServerInfo;
import com.ellefen.ddhybridcloud.message.SingleStringMessage;
import com.ellefen.ddhybridcloud.message.SixStringMessage;
import com.ellefen.ddhybridcloud.message.SqlErrorMessage;
import com.ellefen.ddhybridcloud.message.TextMessage;
import com.ellefen.ddhybridcloud.message.ThreeStringBaseMessage;
import com.ellefen.ddhybridcloud.message.ThreeStringRequestMessage;
import com.ellefen.ddhybridcloud.message.TwoStringMessage;
import com.ellefen.ddhybridcloud.message.TypedStringMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

final class Session
{
	/** Server info settings (ServerInfo.getInt/getString numbers as the driver reads them). */
	static final int ORIGIN_LABEL = 2;
	static final int PRODUCT_NAME = 17;
	static final int REPLY_LIMIT = 29;
	static final int SEND_LIMIT = 30;
	static final int CHAR_UPLOAD_THRESHOLD = 31;
	static final int BINARY_UPLOAD_THRESHOLD = 32;
	static final int CHAR_STREAM_THRESHOLD = 33;
	static final int BINARY_STREAM_THRESHOLD = 34;
	static final int TIMESTAMP_FORM = 36;
	static final int ROUNDING_MODE = 37;

	/** Local settings: the DatabaseMetaData answers, by number, as BaseDatabaseMetaData reads them. */
	private static final String STRING_LOCALS = "getSystemFunctions getExtraNameCharacters - getSQLKeywords - -"
			+ " getNumericFunctions getProcedureTerm getIdentifierQuoteString getSchemaTerm getStringFunctions"
			+ " getCatalogSeparator getSearchStringEscape getTimeDateFunctions getDatabaseProductVersion - - -"
			+ " getCatalogTerm";
	private static final String LENGTH_LOCALS = "getDatabaseMajorVersion getDatabaseMinorVersion - - - - -"
			+ " getMaxBinaryLiteralLength getMaxCharLiteralLength getMaxColumnNameLength getMaxColumnsInGroupBy"
			+ " getMaxColumnsInIndex getMaxColumnsInOrderBy getMaxColumnsInSelect getMaxColumnsInTable"
			+ " getMaxConnections getMaxCursorNameLength getMaxIndexLength getMaxSchemaNameLength"
			+ " getMaxProcedureNameLength getMaxCatalogNameLength getMaxRowSize getMaxStatementLength"
			+ " getMaxStatements getMaxTableNameLength getMaxTablesInSelect getMaxUserNameLength";
	private static final String BOOLEAN_LOCALS = "supportsANSI92EntryLevelSQL supportsANSI92IntermediateSQL -"
			+ " supportsANSI92FullSQL supportsIntegrityEnhancementFacility supportsMinimumSQLGrammar"
			+ " supportsCoreSQLGrammar supportsExtendedSQLGrammar - supportsMixedCaseIdentifiers"
			+ " storesUpperCaseIdentifiers storesLowerCaseIdentifiers storesMixedCaseIdentifiers"
			+ " supportsMixedCaseQuotedIdentifiers storesUpperCaseQuotedIdentifiers storesLowerCaseQuotedIdentifiers"
			+ " storesMixedCaseQuotedIdentifiers supportsAlterTableWithAddColumn supportsAlterTableWithDropColumn"
			+ " supportsColumnAliasing nullPlusNonNullIsNull doesMaxRowSizeIncludeBlobs supportsTableCorrelationNames"
			+ " supportsDifferentTableCorrelationNames supportsConvert - supportsExpressionsInOrderBy"
			+ " supportsOrderByUnrelated supportsGroupBy dataDefinitionCausesTransactionCommit supportsGroupByUnrelated"
			+ " supportsGroupByBeyondSelect dataDefinitionIgnoredInTransactions supportsLikeEscapeClause"
			+ " supportsNonNullableColumns supportsOuterJoins supportsFullOuterJoins supportsLimitedOuterJoins"
			+ " supportsSchemasInIndexDefinitions supportsSchemasInDataManipulation supportsSchemasInProcedureCalls"
			+ " supportsSchemasInTableDefinitions supportsSchemasInPrivilegeDefinitions"
			+ " supportsCatalogsInDataManipulation supportsCatalogsInProcedureCalls supportsCatalogsInTableDefinitions"
			+ " supportsCatalogsInIndexDefinitions supportsCatalogsInPrivilegeDefinitions nullsAreSortedHigh"
			+ " nullsAreSortedLow nullsAreSortedAtStart - - - nullsAreSortedAtEnd supportsSubqueriesInComparisons"
			+ " supportsSubqueriesInExists supportsSubqueriesInIns supportsSubqueriesInQuantifieds"
			+ " supportsCorrelatedSubqueries supportsUnion supportsUnionAll isReadOnly isCatalogAtStart -"
			+ " supportsStoredProcedures supportsStoredFunctionsUsingCallSyntax supportsMultipleOpenResults"
			+ " supportsBatchUpdates supportsSelectForUpdate supportsNamedParameters - - supportsPositionedDelete"
			+ " supportsPositionedUpdate supportsSavepoints supportsGetGeneratedKeys generatedKeyAlwaysReturned"
			+ " locatorsUpdateCopy - supportsStatementPooling autoCommitFailureClosesAllResultSets";

	final String id;
	final Connection db;
	final ServerInfo serverInfo;
	/** Protocol version of the login; above 8 a decimal's scale takes two bytes. */
	final int protocolVersion;
	final String user;
	/** The client's time zone, which the H2 session uses too. */
	final ZoneId zone;
	private final List<SQLWarning> loginWarnings = new ArrayList<>();
	/** Open results and streamed values, by execution id. */
	private final Map<Integer, Cursor> cursors = new HashMap<>();
	/** Uploaded values and batch rows, by execution id and stream id. */
	private final Map<Long, ByteArrayOutputStream> uploads = new HashMap<>();
	private int lastExecId;
	volatile long lastUsed = System.currentTimeMillis();
	/** Parameter values taken again on the driver's repeat marker. */
	volatile int repeatedValues;
	/** Executions whose statement still runs, by execution id. */
	private final Map<Integer, Run> runs = new HashMap<>();
	/** How long a reply waits for a statement before it asks the driver to come back. */
	static final int REPLY_WAIT_MILLIS = 200;
	/** The statement that runs now, and the stmt_id of its execute request. */
	private volatile Statement running;
	private volatile int runningStmtId;

	/** The type info reports TINYINT, SMALLINT and INTEGER as unsigned. */
	private final boolean unsignedIntegers;

	Session(String id, LoginMessage login, Connection db, Map<Integer, Integer> settings, boolean unsignedIntegers)
			throws SQLException
	{
		this.unsignedIntegers = unsignedIntegers;
		this.id = id;
		this.db = db;
		this.user = login.getUserId();
		this.protocolVersion = login.getProtocolVersion();
		ZoneId clientZone;
		try
		{
			clientZone = ZoneId.of(login.getTimezone());
		}
		catch (DateTimeException | NullPointerException e)
		{
			clientZone = ZoneId.of("GMT");
			loginWarnings.add(new SQLWarning("Time zone '" + login.getTimezone()
					+ "' is not known; the session uses GMT.", "01000"));
		}
		zone = clientZone;
		try (PreparedStatement ps = db.prepareStatement("SET TIME ZONE ?"))
		{
			ps.setString(1, zone.getId());
			ps.execute();
		}
		// bit 8 of the login flags asks for the processing info (see ServerInfo)
		serverInfo = new ServerInfo((login.getFlags() & 8) != 0);
		fillServerInfo();
		settings.forEach(serverInfo::setInt);
	}

	private void fillServerInfo() throws SQLException
	{
		DatabaseMetaData md = db.getMetaData();
		serverInfo.setString(PRODUCT_NAME, md.getDatabaseProductName());
		serverInfo.setString(ORIGIN_LABEL, md.getDatabaseProductName());
		serverInfo.setInt(REPLY_LIMIT, 65536);
		serverInfo.setInt(SEND_LIMIT, 65536);
		serverInfo.setInt(CHAR_UPLOAD_THRESHOLD, 16384);
		serverInfo.setInt(BINARY_UPLOAD_THRESHOLD, 16384);
		serverInfo.setInt(CHAR_STREAM_THRESHOLD, 16384);
		serverInfo.setInt(BINARY_STREAM_THRESHOLD, 16384);
		// 0: timestamps travel field by field (H2's TIMESTAMP is a local date-time)
		serverInfo.setInt(TIMESTAMP_FORM, 0);
		serverInfo.setInt(ROUNDING_MODE, BigDecimal.ROUND_HALF_UP);
		serverInfo.setProtocolVersions(new int[] { 6, 10 });
		String[] names = STRING_LOCALS.split(" ");
		for (int i = 0; i < names.length; i++)
			if (!names[i].equals("-"))
				serverInfo.setStringLocal(i, (String) ask(md, names[i]));
		serverInfo.setStringLocal(15, user);
		names = LENGTH_LOCALS.split(" ");
		for (int i = 0; i < names.length; i++)
			if (!names[i].equals("-"))
				serverInfo.setLengthLocal(i, (Integer) ask(md, names[i]));
		names = BOOLEAN_LOCALS.split(" ");
		for (int i = 0; i < names.length; i++)
			if (!names[i].equals("-"))
				serverInfo.setLocal(i, (Boolean) ask(md, names[i]));
	}

	private static Object ask(DatabaseMetaData md, String method) throws SQLException
	{
		try
		{
			return DatabaseMetaData.class.getMethod(method).invoke(md);
		}
		catch (ReflectiveOperationException e)
		{
			throw new SQLException("DatabaseMetaData." + method + ": " + e.getCause(), e);
		}
	}

	void writeWarnings(DataWriter out) throws IOException
	{
		for (SQLWarning w : loginWarnings)
			SqlErrorMessage.writeWarning(w, out);
		loginWarnings.clear();
	}

	/** Answers one request; false when op is not a path of the service. */
	boolean serve(String op, Map<String, String> query, byte[] body, DataWriter out, long now) throws IOException
	{
		lastUsed = now;
		DataReader in = RowCodec.reader(body);
		switch (op)
		{
		case "cancel":
			// not synchronized: it runs while the request it cancels holds the session
			Statement st = running;
			if (st != null && runningStmtId == number(query, "stmt_id"))
			{
				try
				{
					st.cancel();
					// answers once the statement has stopped
					while (running == st)
						LockSupport.parkNanos(10_000_000L);
				}
				catch (SQLException e)
				{
					writeSqlError(out, e);
				}
			}
			return true;
		case "execute":
		case "continuation":
		case "clear":
		case "upload":
			synchronized (this)
			{
				try
				{
					if (op.equals("execute"))
						execute(number(query, "stmt_id"), in, out);
					else if (op.equals("continuation"))
						continuation(number(query, "exec_id"), number(query, "stream_id"), out);
					else if (op.equals("clear"))
						clear(number(query, "exec_id"), number(query, "stream_id"));
					else
						upload(query, body, in, out);
				}
				catch (SQLException e)
				{
					writeSqlError(out, e);
				}
			}
			return true;
		default:
			return false;
		}
	}

	private static int number(Map<String, String> query, String name)
	{
		String v = query.get(name);
		return v == null ? 0 : Integer.parseInt(v);
	}

	/** Request tags as StatementExecutor and HybridRequestHandler write them. */
	private void execute(int stmtId, DataReader in, DataWriter out) throws IOException, SQLException
	{
		int tag = in.readTag();
		switch (tag)
		{
		case 13:
		case 48:
			executeStatement(tag, stmtId, in, out);
			break;
		case 49:
			describe(in.readString(), out);
			break;
		case 52:
			executeBatch(in, out);
			break;
		default:
			ResultSet rs = metadata(tag, in);
			if (rs == null)
			{
				StandInService.writeError(out, StandInService.ERROR_REQUEST, "HY000",
						"Request type " + tag + " is not known.");
				return;
			}
			if (tag == 71 && unsignedIntegers)
				rs = unsignedIntegers(rs);
			Cursor cursor = new Cursor(null, rs);
			out.writeTag(10);
			cursor.codec.writeColumns(out);
			cursor.writeRows(out, serverInfo.getInt(REPLY_LIMIT));
		}
	}

	/**
	 * Tag 13 (direct) or 48 (prepared): int fetch rows, byte autocommit (1) or not (0; 3 adds a
	 * count and names), int query timeout, string SQL; for 48 then int count, the parameter
	 * headers and the values. Reply: warnings, then tag 11 with the update count, or the rows:
	 * tag 51 when all of them fit into this reply, else tag 10 and a continuation; or, while the
	 * statement still runs, tag 12 (see Run).
	 */
	private void executeStatement(int tag, int stmtId, DataReader in, DataWriter out) throws IOException, SQLException
	{
		int fetchRows = in.readInt();
		int commit = in.readByte();
		if (commit == 3)
		{
			for (int n = in.readInt(); n > 0; n--)
				in.readString();
		}
		int timeout = in.readInt();
		String sql = in.readString();
		db.setAutoCommit(commit == 1);
		Statement st = tag == 48 ? db.prepareStatement(sql) : db.createStatement();
		try
		{
			if (tag == 48)
				new RowCodec.Parameters(readHeaders(in), this).bind(in, (PreparedStatement) st);
			st.setMaxRows(Math.max(fetchRows, 0));
			st.setQueryTimeout(Math.max(timeout, 0));
		}
		catch (SQLException e)
		{
			st.close();
			throw e;
		}
		running = st;
		runningStmtId = stmtId;
		// runs beside the requests, so that a reply can ask the driver to come back for the result
		FutureTask<Boolean> result = new FutureTask<>(() -> {
			try
			{
				return tag == 48 ? ((PreparedStatement) st).execute() : st.execute(sql);
			}
			finally
			{
				if (running == st)
					running = null;
			}
		});
		Thread runner = new Thread(result, "stmt_id " + stmtId);
		runner.setDaemon(true);
		runner.start();
		new Run(st, sql, result).answer(out);
	}

	/** The reply once the statement has run: warnings, then the update count or the rows. */
	private void writeResult(Statement st, String sql, boolean isResult, DataWriter out) throws IOException, SQLException
	{
		writeWarnings(st.getWarnings(), out);
		// SQL's completion condition "no data" (H2 gives no warnings): a searched UPDATE or DELETE that changed no row
		if (!isResult && st.getUpdateCount() == 0 && sql.trim().matches("(?is)(UPDATE|DELETE)\\s.*"))
			SqlErrorMessage.writeWarning(new SQLWarning("No row was found to update or delete.", "02000", 100), out);
		if (!isResult)
		{
			out.writeTag(11);
			out.writeInt(st.getUpdateCount());
			st.close();
			return;
		}
		Cursor cursor = new Cursor(st, st.getResultSet());
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		DataWriter w = RowCodec.writer(part);
		cursor.codec.writeColumns(w);
		cursor.writeRows(w, serverInfo.getInt(REPLY_LIMIT) - out.size());
		boolean inline = cursor.isClosed();
		out.writeTag(inline ? 51 : 10);
		out.writeBytes(part.toByteArray(), 0, part.size());
		if (inline)
			out.writeTag(8);
	}

	private static MessageValue[] readHeaders(DataReader in) throws IOException
	{
		MessageValue[] headers = new MessageValue[in.readInt()];
		for (int i = 0; i < headers.length; i++)
		{
			headers[i] = new MessageValue();
			headers[i].readHeader(in);
		}
		return headers;
	}

	/**
	 * Tag 49: describe. Reply tag 50 with the parameters (int count, then per parameter int type,
	 * precision, scale, byte nullable (0 = nullable), string label, boolean signed, int length),
	 * then for a query tag 10 with its columns.
	 */
	private void describe(String sql, DataWriter out) throws IOException, SQLException
	{
		try (PreparedStatement ps = db.prepareStatement(sql))
		{
			ParameterMetaData pmd = ps.getParameterMetaData();
			int n = pmd.getParameterCount();
			out.writeTag(50);
			out.writeInt(n);
			for (int i = 1; i <= n; i++)
			{
				int precision = pmd.getPrecision(i);
				out.writeInt(RowCodec.wireType(pmd.getParameterType(i)));
				out.writeInt(precision);
				out.writeInt(pmd.getScale(i));
				out.writeByte(pmd.isNullable(i) == ParameterMetaData.parameterNoNulls ? 1 : 0);
				out.writeString(null);
				out.writeBoolean(pmd.isSigned(i));
				out.writeInt(precision);
			}
			ResultSetMetaData md = ps.getMetaData();
			if (md != null)
			{
				out.writeTag(10);
				new RowCodec(md, this).writeColumns(out);
			}
		}
	}

	/**
	 * Tag 52: batch. String SQL, int count, the parameter headers, then per row tag 53 and the
	 * values; tag 54 ends the rows, or tag 12 names the upload that holds the rest of them.
	 * Reply tag 55 with the update counts, then an error for each row that failed.
	 */
	private void executeBatch(DataReader in, DataWriter out) throws IOException, SQLException
	{
		String sql = in.readString();
		MessageValue[] headers = readHeaders(in);
		List<SQLException> failures = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		try (PreparedStatement ps = db.prepareStatement(sql))
		{
			RowCodec.Parameters params = new RowCodec.Parameters(headers, this);
			DataReader rows = in;
			for (int tag = rows.readTag(); tag != 54; tag = rows.readTag())
			{
				if (tag == 12)
				{
					// the remaining rows came in uploads before this request
					ExecutionMessage rest = new ExecutionMessage();
					rest.readFrom(rows);
					rows = RowCodec.reader(takeUpload(rest.executionId, rest.streamId));
					continue;
				}
				params.bind(rows, ps);
				try
				{
					counts.add(ps.executeUpdate());
				}
				catch (SQLException e)
				{
					counts.add(Statement.EXECUTE_FAILED);
					failures.add(e);
				}
			}
		}
		writeWarnings(db.getWarnings(), out);
		db.clearWarnings();
		// "no data" as in writeResult, once for the rows of a searched UPDATE or DELETE that changed none
		if (counts.contains(0) && sql.trim().matches("(?is)(UPDATE|DELETE)\\s.*"))
			SqlErrorMessage.writeWarning(new SQLWarning("No row was found to update or delete.", "02000", 100), out);
		out.writeTag(55);
		out.writeInt(counts.size());
		for (int c : counts)
			out.writeInt(c);
		for (SQLException e : failures)
			writeSqlError(out, e);
	}

	/**
	 * Upload of a long value or of batch rows that did not fit the request. The first upload of an
	 * execution comes with exec_id 0 and gets a new one. Reply: tag 12 naming this upload, and tag
	 * 12 naming the next one.
	 */
	private void upload(Map<String, String> query, byte[] body, DataReader in, DataWriter out) throws IOException
	{
		int execId = number(query, "exec_id");
		int streamId = number(query, "stream_id");
		int seq = number(query, "seq_id");
		if (execId == 0)
			execId = ++lastExecId;
		ByteArrayOutputStream data = uploads.computeIfAbsent(key(execId, streamId), k -> new ByteArrayOutputStream());
		if (streamId == 0)
		{
			// batch rows: kept as they are, read on when the batch request names them
			data.write(body, 0, body.length);
		}
		else
		{
			// a stream: blocks of int length and bytes, ended by -4 (more follows) or 0
			for (int n = in.readInt(); n > 0; n = in.readInt())
			{
				byte[] block = new byte[n];
				in.readBytes(block, 0, n);
				data.write(block, 0, n);
			}
		}
		new ExecutionMessage(execId, streamId, seq).writeTo(out);
		new ExecutionMessage(execId, streamId, seq + 1).writeTo(out);
	}

	byte[] takeUpload(int execId, int streamId) throws SQLException
	{
		ByteArrayOutputStream data = uploads.remove(key(execId, streamId));
		if (data == null)
			throw new SQLException("Upload " + execId + "/" + streamId + " is not known.", "HY000");
		return data.toByteArray();
	}

	private static long key(int execId, int streamId)
	{
		return ((long) execId << 32) | (streamId & 0xffffffffL);
	}

	/** GET continuation: the next rows of an execution, or the next chunk of a streamed value. */
	private void continuation(int execId, int streamId, DataWriter out) throws IOException, SQLException
	{
		Run run = runs.get(execId);
		if (run != null)
		{
			run.answer(out);
			return;
		}
		Cursor cursor = cursors.get(execId);
		if (cursor == null)
			throw new SQLException("Execution " + execId + " is not open.", "HY010");
		if (streamId == 0)
			cursor.writeRows(out, serverInfo.getInt(REPLY_LIMIT));
		else
			cursor.writeChunk(streamId, out);
	}

	/** GET clear: drops an execution and what was uploaded for it, or only one streamed value. */
	private void clear(int execId, int streamId) throws SQLException
	{
		// a statement that still runs is cancelled
		Run run = runs.remove(execId);
		if (run != null)
			run.statement.cancel();
		Cursor cursor = cursors.get(execId);
		if (streamId != 0)
		{
			if (cursor != null)
				cursor.dropStream(streamId);
			return;
		}
		if (cursor != null)
			cursor.close();
		uploads.keySet().removeIf(k -> (int) (k >>> 32) == execId);
	}

	private ResultSet metadata(int tag, DataReader in) throws IOException, SQLException
	{
		DatabaseMetaData md = db.getMetaData();
		switch (tag)
		{
		case 70:
			return md.getCatalogs();
		case 71:
			return md.getTypeInfo();
		case 72:
			return md.getTableTypes();
		case 56:
		{
			CatalogTypesMessage m = read(new CatalogTypesMessage(), in);
			return md.getTables(m.getCatalog(), m.getSchemaPattern(), m.getTableNamePattern(), m.getTypes());
		}
		case 57:
		{
			FourStringMessage m = read(new FourStringMessage(), in);
			return md.getColumns(m.getName(), m.getKind(), m.getOwner(), m.getComment());
		}
		case 33:
		{
			ThreeStringBaseMessage m = read(new ThreeStringBaseMessage(33), in);
			return md.getProcedures(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 32:
		{
			SingleStringMessage m = read(new SingleStringMessage(32), in);
			return md.getProcedureColumns(m.getFirst(), m.getSecond(), m.getThird(), m.getColumnNamePattern());
		}
		case 58:
		{
			ConnectionSettingsMessage m = read(new ConnectionSettingsMessage(), in);
			return md.getBestRowIdentifier(m.getCatalog(), m.getSchema(), m.getTable(), m.getScope(),
					m.isNullable());
		}
		case 59:
		{
			ExtendedLabelMessage m = read(new ExtendedLabelMessage(), in);
			return md.getColumnPrivileges(m.getFirst(), m.getSecond(), m.getThird(), m.getColumnNamePattern());
		}
		case 60:
		{
			SixStringMessage m = read(new SixStringMessage(), in);
			return md.getCrossReference(m.getName(), m.getKind(), m.getOwner(), m.getComment(), m.getRemarks(),
					m.getStatus());
		}
		case 61:
		{
			PlainStringMessage m = read(new PlainStringMessage(), in);
			return md.getExportedKeys(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 62:
		{
			AuxiliaryStringMessage m = read(new AuxiliaryStringMessage(), in);
			return md.getImportedKeys(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 63:
		{
			BooleanPairMessage m = read(new BooleanPairMessage(), in);
			return md.getIndexInfo(m.getFirst(), m.getSecond(), m.getThird(), m.isUnique(), m.isApproximate());
		}
		case 64:
		{
			TypedStringMessage m = read(new TypedStringMessage(), in);
			return md.getPrimaryKeys(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 65:
		{
			TwoStringMessage m = read(new TwoStringMessage(), in);
			return md.getSchemas(m.getCatalog(), m.getSchemaPattern());
		}
		case 66:
		{
			ThreeStringRequestMessage m = read(new ThreeStringRequestMessage(), in);
			return md.getVersionColumns(m.getCatalog(), m.getSchema(), m.getTable());
		}
		case 38:
		{
			IntArrayMessage m = read(new IntArrayMessage(), in);
			return md.getUDTs(m.getFirst(), m.getSecond(), m.getThird(), m.getValues());
		}
		case 67:
		{
			NamedObjectMessage m = read(new NamedObjectMessage(), in);
			return md.getSuperTypes(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 68:
		{
			SchemaListMessage m = read(new SchemaListMessage(), in);
			return md.getSuperTables(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 69:
		{
			CatalogListMessage m = read(new CatalogListMessage(), in);
			return md.getTablePrivileges(m.getCatalog(), m.getSchemaPattern(), m.getTableNamePattern());
		}
		case 22:
		{
			TextMessage m = read(new TextMessage(), in);
			return md.getAttributes(m.getFirst(), m.getSecond(), m.getThird(), m.getAttributeNamePattern());
		}
		case 28:
		{
			ThreeStringBaseMessage m = read(new ThreeStringBaseMessage(28), in);
			return md.getFunctions(m.getFirst(), m.getSecond(), m.getThird());
		}
		case 27:
		{
			SingleStringMessage m = read(new SingleStringMessage(27), in);
			return md.getFunctionColumns(m.getFirst(), m.getSecond(), m.getThird(), m.getColumnNamePattern());
		}
		default:
			return null;
		}
	}

	/** H2's type info with UNSIGNED_ATTRIBUTE (column 10) true for TINYINT, SMALLINT and INTEGER. */
	private static ResultSet unsignedIntegers(ResultSet rs)
	{
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getBoolean") && Integer.valueOf(10).equals(args[0])
							&& List.of(-6, 5, 4).contains(rs.getInt(2)))
						return true;
					try
					{
						return method.invoke(rs, args);
					}
					catch (InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
	}

	private static <M extends Message> M read(M message, DataReader in) throws IOException
	{
		message.readFrom(in);
		return message;
	}

	private static void writeWarnings(SQLWarning w, DataWriter out) throws IOException
	{
		for (; w != null; w = w.getNextWarning())
			SqlErrorMessage.writeWarning(w, out);
	}

	/** An error of the database (origin DB SERVER), each chained exception as one more tag 5. */
	static void writeSqlError(DataWriter out, SQLException e) throws IOException
	{
		for (; e != null; e = e.getNextException())
		{
			SqlErrorMessage error = new SqlErrorMessage(5);
			error.setErrorCode(e.getErrorCode());
			error.setOrigin(SqlErrorMessage.ORIGIN_DB_SERVER);
			error.setSqlState(e.getSQLState());
			error.setMessage(e.getMessage());
			error.writeTo(out);
		}
	}

	synchronized void close()
	{
		for (Cursor c : new ArrayList<>(cursors.values()))
			c.close();
		try
		{
			db.close();
		}
		catch (SQLException ignored)
		{
			// the session ends anyway
		}
	}

	/** Executions that still run or still have something to send. */
	synchronized int openExecutions()
	{
		return runs.size() + cursors.size();
	}

	/** An execution whose statement runs beside the requests of the session. */
	final class Run
	{
		final Statement statement;
		final String sql;
		final FutureTask<Boolean> result;
		final int execId = ++lastExecId;
		private int seq;

		Run(Statement statement, String sql, FutureTask<Boolean> result)
		{
			this.statement = statement;
			this.sql = sql;
			this.result = result;
		}

		/**
		 * Writes the result once the statement has run; while it still runs after
		 * REPLY_WAIT_MILLIS, tag 12 naming this execution, which the driver asks for again.
		 */
		void answer(DataWriter out) throws IOException, SQLException
		{
			boolean isResult;
			try
			{
				isResult = result.get(REPLY_WAIT_MILLIS, TimeUnit.MILLISECONDS);
			}
			catch (TimeoutException e)
			{
				runs.put(execId, this);
				new ExecutionMessage(execId, 0, ++seq).writeTo(out);
				return;
			}
			catch (InterruptedException | ExecutionException e)
			{
				runs.remove(execId);
				statement.close();
				throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e);
			}
			runs.remove(execId);
			writeResult(statement, sql, isResult, out);
		}
	}

	/**
	 * An open result: its rows not yet sent, and the long values of sent rows that the driver
	 * fetches in chunks. Registered under an execution id only while something of it is pending.
	 */
	final class Cursor
	{
		final Statement statement;
		final ResultSet rs;
		final RowCodec codec;
		final int execId;
		private int seq;
		private boolean rowsDone;
		private final Map<Integer, Object> streams = new HashMap<>();
		private final Map<Integer, Integer> streamOffsets = new HashMap<>();
		private int lastStreamId;

		Cursor(Statement statement, ResultSet rs) throws SQLException
		{
			this.statement = statement;
			this.rs = rs;
			this.codec = new RowCodec(rs.getMetaData(), Session.this);
			this.execId = ++lastExecId;
		}

		/** Tag 7 rows until the reply passes limit; then tag 12 asks the driver to continue. */
		void writeRows(DataWriter out, int limit) throws IOException, SQLException
		{
			while (rs.next())
			{
				out.writeTag(7);
				codec.writeRow(rs, out, this);
				if (out.size() > limit)
				{
					cursors.put(execId, this);
					new ExecutionMessage(execId, 0, ++seq).writeTo(out);
					return;
				}
			}
			rowsDone = true;
			closeIfDone();
		}

		/** Keeps a long value for the driver to fetch; returns the ids that name it. */
		ExecutionMessage stream(Object value)
		{
			int streamId = ++lastStreamId;
			streams.put(streamId, value);
			streamOffsets.put(streamId, 0);
			cursors.put(execId, this);
			return new ExecutionMessage(execId, streamId, 0);
		}

		/**
		 * One reply of a streamed value: blocks of var-int length and bytes up to the reply limit,
		 * then 0 at the end of the value, or -4 and tag 12 naming the next part.
		 */
		void writeChunk(int streamId, DataWriter out) throws IOException, SQLException
		{
			Object value = streams.get(streamId);
			if (value == null)
				throw new SQLException("Stream " + streamId + " of execution " + execId + " is not open.", "HY010");
			int offset = streamOffsets.get(streamId);
			int limit = serverInfo.getInt(REPLY_LIMIT);
			int end = RowCodec.writeBlocks(value, offset, limit, out);
			if (end < RowCodec.length(value))
			{
				streamOffsets.put(streamId, end);
				out.writeVarInt(-4);
				new ExecutionMessage(execId, streamId, ++seq).writeTo(out);
			}
			else
			{
				out.writeVarInt(0);
				dropStream(streamId);
			}
		}

		void dropStream(int streamId)
		{
			streams.remove(streamId);
			streamOffsets.remove(streamId);
			closeIfDone();
		}

		boolean isClosed() throws SQLException
		{
			return rs.isClosed();
		}

		private void closeIfDone()
		{
			if (rowsDone && streams.isEmpty())
				close();
		}

		void close()
		{
			cursors.remove(execId);
			try
			{
				rs.close();
				if (statement != null)
					statement.close();
			}
			catch (SQLException ignored)
			{
				// nothing left to answer
			}
		}
	}
}
