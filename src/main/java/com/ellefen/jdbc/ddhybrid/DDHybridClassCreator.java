/*
 * Supplies the base layer with this driver's objects: a BaseConnection over a new
 * DDHybridImplConnection, a DatabaseMetaData over a connection and its ConnectionInfo, and the
 * ErrorMessages factories. No method reads or writes any field, and each create call builds fresh
 * objects, so one instance can serve every connection and every thread. The metadata and message
 * objects it returns only wrap what the caller passes in; no request goes to the service when they
 * are built. The factory methods from createDataSourceConnection down all return null, so a caller
 * gets no object from them.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridutil.ParameterList;
import com.ellefen.jdbc.ddhybridbase.BaseClassCreator;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.BaseDatabaseMetaData;
import com.ellefen.jdbc.ddhybridbase.BaseMessages;
import com.ellefen.jdbc.ddhybridbase.CallHandle;
import com.ellefen.jdbc.ddhybridbase.CallWrapper;
import com.ellefen.jdbc.ddhybridbase.ConnectionInfo;
import com.ellefen.jdbc.ddhybridbase.ConnectionWrapper;
import com.ellefen.jdbc.ddhybridbase.DriverContext;
import com.ellefen.jdbc.ddhybridbase.ErrorMessages;
import com.ellefen.jdbc.ddhybridbase.ExecutionContext;
import com.ellefen.jdbc.ddhybridbase.ExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.Executor;
import com.ellefen.jdbc.ddhybridbase.ParameterSource;
import com.ellefen.jdbc.ddhybridbase.ResultContext;
import com.ellefen.jdbc.ddhybridbase.ResultSetWrapper;
import com.ellefen.jdbc.ddhybridbase.StatementHandle;
import com.ellefen.jdbc.ddhybridbase.TypeSpec;
import com.ellefen.jdbcx.ddhybridbase.CallableHelper;
import com.ellefen.jdbcx.ddhybridbase.ConnectionSpec;
import com.ellefen.jdbcx.ddhybridbase.CursorHelper;
import com.ellefen.jdbcx.ddhybridbase.DataSourceConnection;
import com.ellefen.jdbcx.ddhybridbase.MetaDataHelper;
import com.ellefen.jdbcx.ddhybridbase.PreparedHelper;
import com.ellefen.jdbcx.ddhybridbase.ResultSetHelper;
import com.ellefen.jdbcx.ddhybridbase.ResultSetInfo;
import com.ellefen.jdbcx.ddhybridbase.StatementInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class creator of this driver, set by DDHybridDriver when it is loaded.
 * The base layer calls createConnection, createMetaData and the two error
 * factories; the other methods are not used.
 */
class DDHybridClassCreator implements BaseClassCreator {

	/**
	 * Each call builds its own DDHybridImplConnection, so no implementation state is shared
	 * between two BaseConnections. The second argument is the brand name looked up by the name of
	 * DDHybridDriver's class. BaseDatabaseMetaData later reads a brandName from the connection for
	 * getDriverName and getURL.
	 */
	@Override
	public BaseConnection createConnection() {
		return new BaseConnection(new DDHybridImplConnection(),
				DriverContext.getBrandName(DDHybridDriver.class.getName()));
	}

	/**
	 * Only wraps the two arguments and sends nothing to the service. The returned object reads its
	 * capability answers and most of its result sets from connectionInfo. So connectionInfo may be
	 * null only when the caller wants nothing but the driver version, which comes from
	 * base.properties.
	 */
	@Override
	public BaseDatabaseMetaData createMetaData(BaseConnection connection, ConnectionInfo connectionInfo)
			throws SQLException {
		return new BaseDatabaseMetaData(connection, connectionInfo);
	}

	/**
	 * Builds a new BaseMessages for the named class on every call and passes false as the second
	 * ErrorMessages argument. createMessageFactory instead hands the caller's loadExternalErrorXml
	 * on.
	 */
	@Override
	public ErrorMessages createErrorFactory(String className) throws SQLException {
		return new ErrorMessages(new BaseMessages(className), false);
	}

	/**
	 * Reuses the caller's BaseMessages rather than building one, and passes the caller's choice of
	 * loading external error XML straight through.
	 */
	@Override
	public ErrorMessages createMessageFactory(BaseMessages baseMessages, boolean loadExternalErrorXml)
			throws SQLException {
		return new ErrorMessages(baseMessages, loadExternalErrorXml);
	}

	@Override
	public DataSourceConnection createDataSourceConnection(ConnectionSpec connSpec, BaseConnection connection) {
		return null;
	}

	@Override
	public StatementHandle createStatementHandle(BaseConnection connection, String sql, int resultType,
			int concurrency, int cursorHoldability) {
		return null;
	}

	@Override
	public ResultSetWrapper createResultSetWrapper(StatementHandle reference, ResultContext resultContext) {
		return null;
	}

	@Override
	public ConnectionWrapper createConnectionWrapper(Connection connection) {
		return null;
	}

	@Override
	public ParameterList createParameterList(ParameterSource parameterSource) {
		return null;
	}

	@Override
	public CallHandle createCallHandle(BaseConnection connection, String sql, int rsType, int rsConcurrency,
			int rsHoldability, boolean jdbcEscapeNotation, ExecutionContext executionContext, String[] paramNames) {
		return null;
	}

	@Override
	public CallWrapper createCallWrapper(CallHandle callableHandle, ResultContext resultContext) {
		return null;
	}

	@Override
	public Executor createExecutor(TypeSpec typeSpec, ExecutionContext executionContext,
			ExecutionOptions execOptions) {
		return null;
	}

	@Override
	public BaseData createValueHolder(Object obj, ErrorMessages messages) {
		return null;
	}

	@Override
	public TypeSpec createTypeSpec(BaseConnection connection, int sqlType, int precision, int scale) {
		return null;
	}

	@Override
	public CallableHelper createCallableHelper(StatementInfo refStmt, CallableStatement callable) {
		return null;
	}

	@Override
	public StatementInfo createStatementInfo(CursorHelper cursorHelper, ErrorMessages messages) {
		return null;
	}

	@Override
	public MetaDataHelper createMetaDataHelper(DatabaseMetaData dbMetaData, StatementInfo refStmt) {
		return null;
	}

	@Override
	public CursorHelper createCursorInfo(BaseConnection connection) {
		return null;
	}

	@Override
	public PreparedHelper createPreparedHelper(StatementInfo refStmt, PreparedStatement prepped) {
		return null;
	}

	@Override
	public ResultSetInfo createResultSetInfo(ResultSetHelper resultSetHelper, ResultSet resultSet,
			StatementInfo refStmt) {
		return null;
	}

	@Override
	public ResultSetInfo createResultSetInfo(ResultSet resultSet, StatementInfo refStmt) {
		return null;
	}

	@Override
	public ResultSetHelper createResultSetHelper(StatementInfo refStmt, Statement statementor) {
		return null;
	}
}
