/*
 * Declares the factory through which the base layer builds driver-specific objects: connections,
 * statement and call handles, wrappers, metadata, parameter lists, executors, value holders, type
 * specs, helper and info objects, and error message factories. BaseDriver reaches it as
 * DriverContext.classCreator. It calls createMetaData to read the driver version. It calls
 * createErrorFactory once per driver instance, then createMessageFactory on each connect to get a
 * fresh factory built from the cached messages and their external-XML flag.
 */
package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ParameterList;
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

public interface BaseClassCreator {
  /**
   * Fields of an interface are implicitly static and final, so this revision marker is a constant
   * shared by all implementations.
   */
  public static String footprint = "$Revision: #1 $";
  
  public BaseConnection createConnection();
  
  public DataSourceConnection createDataSourceConnection( ConnectionSpec connSpec, BaseConnection connection) throws SQLException;

  public StatementHandle createStatementHandle(BaseConnection connection, String sql, int resultType, int concurrency, int cursorHoldability) throws SQLException;

  public ResultSetWrapper createResultSetWrapper(StatementHandle reference, ResultContext resultContext);

  public ConnectionWrapper createConnectionWrapper(Connection connection);

  /**
   * BaseDriver passes a null ConnectionInfo when it only needs getDriverVersion from the result,
   * so an implementation must handle null for that use.
   */
  public BaseDatabaseMetaData createMetaData(BaseConnection connection, ConnectionInfo connectionInfo) throws SQLException;

  public ParameterList createParameterList(ParameterSource parameterSource);

  public CallHandle createCallHandle(BaseConnection connection, String sql, int rsType, int rsConcurrency, int rsHoldability,
      boolean jdbcEscapeNotation, ExecutionContext executionContext, String[] paramNames) throws SQLException;

  public CallWrapper createCallWrapper(CallHandle callableHandle, ResultContext resultContext);

  public Executor createExecutor(TypeSpec typeSpec, ExecutionContext executionContext, ExecutionOptions execOptions) throws SQLException;

  public BaseData createValueHolder(Object obj, ErrorMessages messages);

  public TypeSpec createTypeSpec(BaseConnection connection, int sqlType, int precision, int scale) throws SQLException;

  public CallableHelper createCallableHelper(StatementInfo refStmt, CallableStatement callable);

  public StatementInfo createStatementInfo(CursorHelper cursorHelper, ErrorMessages messages);

  public MetaDataHelper createMetaDataHelper( DatabaseMetaData dbMetaData, StatementInfo refStmt);

  public CursorHelper createCursorInfo(BaseConnection connection);

  public PreparedHelper createPreparedHelper( StatementInfo refStmt, PreparedStatement prepped);

  public ResultSetInfo createResultSetInfo( ResultSetHelper resultSetHelper, ResultSet resultSet, StatementInfo refStmt) throws SQLException;

  /**
   * Overload of the method above that takes no ResultSetHelper.
   */
  public ResultSetInfo createResultSetInfo( ResultSet resultSet, StatementInfo refStmt) throws SQLException;

  public ResultSetHelper createResultSetHelper(StatementInfo refStmt, Statement statementor);

  /**
   * Get utility to build exception messages
   * @param className the driver class name
   * @return factory to obtain JDBC messages and message keys
   * @throws SQLException
   */
   public ErrorMessages createErrorFactory(String className) throws SQLException;
  
  /**
   * Get utility to build exception messages from existing messages
   * @param baseMessages the messages to use
   * @param loadExternalErrorXml whether the external error XML is loaded
   * @return factory to obtain JDBC messages and message keys
   * @throws SQLException
   */
   public ErrorMessages createMessageFactory(final BaseMessages baseMessages, final boolean loadExternalErrorXml) throws SQLException;

 }
