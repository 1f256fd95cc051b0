/*
 * Runs one SQL statement through a remote hybrid session. initialize captures the SQL text and
 * batch type. execute and executeBatch then send them through the main StatementExecutor, retrying
 * at most once after a failover login when the error is a connection or timeout code. Results,
 * columns, update counts and row state are all read back from that same executor. A second
 * executor is created only when needed, to describe parameters or cancel, so the main one keeps
 * its state. createBinders maps each parameter's JDBC type and direction to a ValueWriter,
 * widening some types under connection flags and moving large values to stream writers.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BufferedExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.ColumnDescriptors;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.DataValue;
import com.ellefen.jdbc.ddhybridbase.ExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.ParameterSource;
import com.ellefen.jdbc.ddhybridbase.StatementDescriptor;
import com.ellefen.jdbc.ddhybridbase.StatementHandler;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Statement class.
 *
 */
public class DDHybridRemoteStatement extends StatementHandler {
    // batch type for which batch execution is rejected
    static final int DEFAULT_BATCH_FLAG = 1;

    /**
     * Shared connection that supplies type flags, server info settings, the exception factory, the
     * logger and failover login.
     */
    final DDHybridImplConnection connection;
    /**
     * Main executor, created in the constructor; execution, result rows, columns, the update
     * count, close and row state all go through it.
     */
    private StatementExecutor session;
    /**
     * Side executor, created lazily by describeParameters or cancel; null until one of them runs.
     */
    private StatementExecutor describeSession;
    /**
     * 2 when the last execute reported results, 3 when it did not; getResultState returns it once
     * and then resets it to 1.
     */
    private int resultState;
    /**
     * Set by enableParameters; once true, execute binds the first parameter set instead of running
     * the SQL directly.
     */
    private boolean hasParameterBinding;
    /**
     * Parameter descriptions fetched once by describeParameters and reused on later calls.
     */
    private ColumnInfo[] cachedParameters;
    private int batchType;
    private String sqlText;
    /**
     * Filled by executeBatch; stays null until a batch has run.
     */
    private int[] updateCounts;

    DDHybridRemoteStatement(DDHybridImplConnection connection) {
        this.connection = connection;
        this.session = new StatementExecutor(connection);
    }

    @Override
    public void initialize(StatementDescriptor statementParams) throws SQLException {
        // sqlText and batchType are read by execute and executeBatch, so initialize must run
        // before either.
        super.initialize(statementParams);
        this.batchType = statementParams.getBatchType();
        this.sqlText = statementParams.getSql();
    }

    @Override
    public void enableParameters() throws SQLException {
        hasParameterBinding = true;
    }

    @Override
    public void execute() throws SQLException {
        int timeout = getQueryTimeout();
        boolean results;

        // Check if login has expired and retry if needed
        int retryCount = 0;
        do {
            try {
                if (hasParameterBinding) {
                    // Only the parameter set at index 0 is bound here, so parameterSets must hold
                    // at least one entry whenever binding is enabled.
                    ParameterSource params = (ParameterSource) parameterSets.elementAt(0);

                    // Binders are rebuilt on every pass, so a retry after failover login gets
                    // fresh writers.
                    ValueWriter[] binders = createBinders(params);
                    // The final argument is true only when the batch type equals
                    // DEFAULT_BATCH_FLAG.
                    results = session.executePrepared(this.sqlText, this.maxRows, timeout, params, binders, autoCommit, propertyNames,
                            (this.batchType == DEFAULT_BATCH_FLAG));
                } else // no parameters to bind
                    results = session.executeDirect(this.sqlText, this.maxRows, timeout, autoCommit, propertyNames, (this.batchType == DEFAULT_BATCH_FLAG));

                if (results) {
                    resultState = 2;
                } else {
                    resultState = 3;
                }
                // Warning 18006 is added only when the call succeeded after a failover login, with
                // the retry count as its single argument.
                if (retryCount > 0) {
                    this.warnings.addWarning(18006, new String[]{"" + retryCount});
                }
                return;
            } catch (SQLException ex) {
                int errorCode = ex.getErrorCode();
                // A second failure always rethrows. For example, a timeout triggers login(true)
                // and one retry; a further timeout finds retryCount at 1 and is thrown.
                if ((errorCode == DDHybridImplConnection.connectionErrorCode || errorCode == DDHybridImplConnection.timeoutErrorCode) && retryCount < 1) {
                    this.connection.logger.config("Attempting failover login");
                    // login receives true only for the timeout code; a connection error passes
                    // false.
                    this.connection.login(errorCode == DDHybridImplConnection.timeoutErrorCode);
                    retryCount++;
                    this.warnings.addWarning(18007);
                } else {
                    throw ex;
                }
            }
        } while (true);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public int[] getUpdateCounts() {
        return updateCounts;
    }

    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        // Batch type 1 is rejected with error 6053 before any request reaches the executor.
        if (this.batchType == DEFAULT_BATCH_FLAG) {
            throw (connection.exceptions.createException(6053));
        }

        // A null or empty parameterSets yields a zero-length updateCounts array, and the executor
        // is never called.
        int rowCount = (parameterSets == null ? 0 : parameterSets.size());

        // Check if login has expired and retry if needed
        int retryCount = 0;
        do {
            try {
                if (rowCount == 0) {
                    this.updateCounts = new int[0];
                } else {
                    // Writers are built from the types in the first parameter set, and the
                    // executor receives them for every row in parameterSets.
                    ValueWriter[] binders = createBinders((ParameterSource) parameterSets.elementAt(0));
                    this.updateCounts = session.executeBatch(this.sqlText, parameterSets, binders);
                }
                if (retryCount > 0) {
                    this.warnings.addWarning(18006, new String[]{"" + retryCount});
                }
                return;
            } catch (SQLException ex) {
                int errorCode = ex.getErrorCode();
                if ((errorCode == DDHybridImplConnection.connectionErrorCode || errorCode == DDHybridImplConnection.timeoutErrorCode) && retryCount < 1) {
                    this.connection.logger.config("Attempting failover login");
                    this.connection.login(errorCode == DDHybridImplConnection.timeoutErrorCode);
                    retryCount++;
                    this.warnings.addWarning(18007);
                } else {
                    throw ex;
                }
            }
        } while (true);
    }

    @Override
    public ColumnDescriptors getResultColumns() throws SQLException {
        // Returns null while the executor holds no row buffer, for example before any query has
        // run.
        return session.rowBuffer != null ? session.rowBuffer.builder : null;
    }

    @Override
    public ExecutionOptions getResultRows() throws SQLException {
        BufferedExecutionOptions rset = null;

        if (session.rowBuffer != null) {
            // Each call wraps the rows the executor currently buffers in a new object.
            rset = new BufferedExecutionOptions(session.rowBuffer.getRows());
        }

        return rset;
    }

    @Override
    public void applyQueryTimeout(int seconds) throws SQLException {
        // Sets the timeout on the connection, not on this statement; cancel reads the same field.
        connection.queryTimeout = seconds;
    }

    @Override
    public int getResultState() throws SQLException {
        // Read-and-reset: a second call with no execute in between returns 1.
        int curState = resultState;
        resultState = 1;
        return curState;
    }

    @Override
    public void attachResults(ExecutionOptions newRS) throws SQLException {
        ((HybridResultSet) newRS).cursor = session;
    }

    @Override
    public ExecutionOptions createResults() throws SQLException {
        HybridResultSet newRS = new HybridResultSet(connection);
        newRS.cursor = session;
        return newRS;
    }

    @Override
    public ColumnDescriptors describeColumns(ColumnDescriptors meta) throws SQLException {
        // When describeMode is nonzero and metadata was supplied, it is returned unchanged without
        // asking the server.
        if (describeMode != 0 && meta != null) {
            // for some calls we do not have to gather meta-data anyway...
            return meta;
        }
        // With no columns known yet, the describe query runs on the main executor, which fills its
        // column list.
        if (session.columns.length == 0)
            session.executeQuery(sqlText);

        // Returns null when the executor has not read column information.
        if (!session.columnsRead)
            return null;

        ColumnInfo[] columns = session.columns;

        ColumnDescriptors resultBuffer = new ColumnDescriptors();

        for (int i = 0; i < columns.length; i++)
            resultBuffer.add(columns[i]);

        return resultBuffer;
    }

    @Override
    public void describeParameters(ParameterSource pranam) throws SQLException {
        // Parameters are described only once; later calls copy the cached array without asking the
        // server again.
        if (cachedParameters == null) {
            // Its own executor, so that an open result of the statement keeps its rows.
            if (describeSession == null)
                describeSession = new StatementExecutor(connection);
            cachedParameters = describeSession.executeQuery(sqlText);
        }

        for (int i = 0; i < cachedParameters.length; i++) {
            // Metadata is attached by zero-based position i.
            pranam.setParameterMetadata(i, cachedParameters[i]);
        }
    }

    /**
     * JDBC updates count.
     * @return amount of rows affected
     */
    @Override
    public int getUpdateCount() throws SQLException {
        return session.updateCount;
    }

    @Override
    public void close() throws SQLException {
        session.close();
    }

    @Override
    public void cancel() throws SQLException {
        if (describeSession == null)
            describeSession = new StatementExecutor(connection);

        // Copies the main executor's statement id, so the side executor's cancel is aimed at the
        // statement the main one is running.
        describeSession.stmtId = session.stmtId;

        // The connection's query timeout is passed only when cancelTimeoutEnabled is set;
        // otherwise 0 is passed.
        describeSession.clearOrCancel(false, ((connection.cancelTimeoutEnabled)? connection.queryTimeout:0));
    }

    /**
     * Checks whether further rows can be read.
     * @return true if there are some records read or to read,
     * false means no further read is possible.
     */
    @Override
    public boolean hasMoreRows() {
        // True until the main executor reports that it has finished.
        return !session.isFinished();
    }

    private final ValueWriter[] createBinders(ParameterSource parameters) throws SQLException {
        int parameterCount = parameters.getParameterCount();
        ValueWriter[] result = new ValueWriter[parameterCount];

        for (int i = 0; i < parameterCount; i++) {
            // Parameters are numbered from 1, so array slot i holds the writer for parameter i+1.
            result[i] = createBinder(i + 1, parameters);
        }

        return result;
    }

    private final ValueWriter createBinder(int parameterNumber, ParameterSource parameters) throws SQLException {
        DataValue in = parameters.getValue(parameterNumber);

        DataValue out = parameters.getOutParameter(parameterNumber);

        // Direction code: 1 for input only, 2 for input and output, 4 for output only, and 0 when
        // neither is set.
        boolean isInput = (in != null);
        boolean isOutput = (out != null);
        ValueWriter binder;
        int bindType = 0; //the way we actually going to bind parameter
        int dataType;

        if (isInput) {
            if (isOutput) {
                bindType = 2;
            } else {
                bindType = 1;
            }
        } else if (isOutput) {
            bindType = 4;
        }

        // When a parameter is both input and output, the output's SQL type decides the writer.
        if (isOutput) {
            dataType = out.sqlType;
        } else {
            dataType = in.sqlType;
        }

        switch (dataType) {
            case Types.BIT:
            case Types.BOOLEAN:
                binder = new BooleanValueWriter(connection);
                break;

            case Types.TINYINT:
                // With tinyintSignedAndUnsigned set, TINYINT is widened to SMALLINT; otherwise the
                // byte writer receives the tinyintSigned flag.
                if (connection.tinyintSignedAndUnsigned) {
                    dataType = Types.SMALLINT;
                    binder = new ShortValueWriter(connection);
                } else
                    binder = new ByteValueWriter(connection, connection.tinyintSigned);
                break;

            case Types.SMALLINT:
                // Unsigned SMALLINT is widened to INTEGER because values such as 65535 do not fit
                // in a short.
                if (connection.smallintUnsigned) {
                    dataType = Types.INTEGER;
                    binder = new IntValueWriter(connection);
                } else
                    binder = new ShortValueWriter(connection);
                break;

            case Types.INTEGER:
                // Unsigned INTEGER is widened to BIGINT for the same reason: 4294967295 exceeds an
                // int.
                if (connection.integerUnsigned) {
                    dataType = Types.BIGINT;
                    binder = new LongValueWriter(connection);
                } else
                    binder = new IntValueWriter(connection);
                break;

            case Types.BIGINT:
                binder = new LongValueWriter(connection);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                binder = new DecimalValueWriter(connection);
                break;
            case Types.REAL:
                binder = new FloatValueWriter(connection);
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                binder = new DoubleValueWriter(connection);
                break;

            case Types.BINARY:
            case Types.VARBINARY:
                if (in != null) {
                    DataValue descriptor = in;
                    if (descriptor != null && (!descriptor.isNull())) {
                        // A binary input whose length reaches the threshold in server info setting 32
                        // is sent as a LONGVARBINARY stream. Null or missing values always use the
                        // plain bytes writer.
                        if (descriptor.getBytes(-1, connection.exceptions).length >= connection.serverInfo.getInt(32)) {
                            dataType = Types.LONGVARBINARY;
                            binder = new BlobValueWriter(connection);
                            break;
                        }
                    }
                }
                // Output-only, null and short binary values all reach this plain bytes writer.
                binder = new BinaryValueWriter(connection);
                break;

            case Types.CLOB:
                // CLOB is retagged as LONGVARCHAR and falls through to share the stream writer.
                dataType = Types.LONGVARCHAR;
            case Types.LONGVARCHAR:
                binder = new ClobValueWriter(connection);
                break;

            case Types.BLOB:
                // BLOB is retagged as LONGVARBINARY and falls through to share the stream writer.
                dataType = Types.LONGVARBINARY;
            case Types.LONGVARBINARY:
                binder = new BlobValueWriter(connection);
                break;

            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                if (in != null) {
                    DataValue descriptor = in;
                    if (descriptor != null && (!descriptor.isNull())) {
                        // A character input whose length reaches the threshold in server info setting
                        // 31 is sent as a LONGVARCHAR stream instead of a string.
                        if (descriptor.getString(-1, connection.exceptions).length() >= connection.serverInfo.getInt(31)) {
                            dataType = Types.LONGVARCHAR;
                            binder = new ClobValueWriter(connection);
                            break;
                        }
                    }
                }
                // Output-only, null and short character values are sent as plain strings.
                binder = new StringValueWriter(connection);
                break;

            case Types.NCLOB:
            case Types.LONGNVARCHAR:
            case -10:
                // All three of these types are sent through the LONGVARCHAR stream writer.
                dataType = Types.LONGVARCHAR;
                binder = new ClobValueWriter(connection);
                break;

            case Types.DATE:
                binder = new DateValueWriter(connection);
                break;

            case Types.TIME:
                binder = new TimeEncoder(connection);
                break;

            case Types.TIMESTAMP:
                // When server info setting 36 equals 1, timestamps are bound with SQL type 2100
                // through LongEncoder.
                if (connection.serverInfo.getInt(36) == 1) {
                    dataType = 2100;
                    binder = new LongEncoder(connection);
                } else
                    binder = new NumericEncoder(connection);
                break;

            default:
                // Any SQL type not listed above, such as ARRAY or STRUCT, raises error 6022.
                throw (connection.exceptions.createException(6022));
        } //switch

        // dataType may differ from the requested type after widening or a switch to streaming; the
        // writer receives the final value.
        binder.setSqlType(dataType);
        binder.setDirection(bindType);
        return binder;
    }
}
