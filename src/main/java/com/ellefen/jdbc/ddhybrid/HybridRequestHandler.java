/*
 * Answers database-metadata requests for a hybrid connection. The constructor fills the inherited
 * ConnectionInfo fields once. Most values are copied from the connection's serverInfo, some are
 * fixed constants, and the transaction answers depend on the connection's transaction mode. For a
 * metadata request, executeRequest picks a builder that copies positional arguments into a
 * message. send() transmits that message through a new StatementExecutor and, after a connection
 * or timeout error, logs in again and retries once. The open cursor is then handed to a
 * HybridResultSet. getCatalogNames and createTypeInfo use the same send path with predefined
 * requests, read every row themselves and close their cursor in a finally block.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.ThreeStringRequestMessage;
import com.ellefen.ddhybridcloud.message.CatalogTypesMessage;
import com.ellefen.ddhybridcloud.message.FourStringMessage;
import com.ellefen.ddhybridcloud.message.ExtendedLabelMessage;
import com.ellefen.ddhybridcloud.message.SixStringMessage;
import com.ellefen.ddhybridcloud.message.PlainStringMessage;
import com.ellefen.ddhybridcloud.message.AuxiliaryStringMessage;
import com.ellefen.ddhybridcloud.message.TypedStringMessage;
import com.ellefen.ddhybridcloud.message.BooleanPairMessage;
import com.ellefen.ddhybridcloud.message.ConnectionSettingsMessage;
import com.ellefen.ddhybridcloud.message.TwoStringMessage;
import com.ellefen.ddhybridcloud.message.ThreeStringBaseMessage;
import com.ellefen.ddhybridcloud.message.SingleStringMessage;
import com.ellefen.ddhybridcloud.message.TextMessage;
import com.ellefen.ddhybridcloud.message.CatalogListMessage;
import com.ellefen.ddhybridcloud.message.SchemaListMessage;
import com.ellefen.ddhybridcloud.message.Message;
import com.ellefen.ddhybridcloud.message.NamedObjectMessage;
import com.ellefen.ddhybridcloud.message.PredefinedMessages;
import com.ellefen.ddhybridcloud.message.IntArrayMessage;
import com.ellefen.jdbc.ddhybridbase.ConnectionInfo;
import com.ellefen.jdbc.ddhybrid.ArgumentReader;
import com.ellefen.jdbc.ddhybrid.ColumnSource;
import com.ellefen.jdbc.ddhybridbase.ExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.TypeInfo;
import com.ellefen.jdbc.ddhybridbase.TypeInfoTable;
import com.ellefen.jdbc.ddhybridbase.NameList;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.ColumnDescriptors;
import com.ellefen.jdbc.ddhybridbase.BaseData;

import java.sql.SQLException;

/**
 * Request handler for the hybrid driver.
 */
public class HybridRequestHandler extends ConnectionInfo
{
  /**
   * The source of serverInfo, exceptions, warnings, logger and login for this handler. Each
   * StatementExecutor and HybridResultSet created here is built on it.
   */
  private final DDHybridImplConnection connection;

  /**
   * Creates a new request handler for the given connection.
   *
   * @param conn connection this handler will support
   */
  HybridRequestHandler(DDHybridImplConnection conn) throws SQLException
  {
    // The rest of the constructor reads through conn directly, but send and every request method
    // reach the server through this field.
    connection = conn;

    // Every value below is read from the connection's server info locals. The numeric indexes must
    // match the positions in that table, so reordering or renumbering them changes which setting
    // each field receives.
    sqlKeywords  = conn.serverInfo.getStringLocal(3);
    // These indexes are read through getLengthLocal, so index 0 here need not match
    // getStringLocal(0), which supplies systemFunctions below; each accessor is given its own
    // number.
    databaseMajorVersion = conn.serverInfo.getLengthLocal(0);
    databaseMinorVersion = conn.serverInfo.getLengthLocal(1);
    stringFunctions = conn.serverInfo.getStringLocal(10);
    schemaTerm = conn.serverInfo.getStringLocal(9);
    extraNameCharacters = conn.serverInfo.getStringLocal(1);
    procedureTerm = conn.serverInfo.getStringLocal(7);
    systemFunctions = conn.serverInfo.getStringLocal(0);
    catalogSeparator = conn.serverInfo.getStringLocal(11);
    numericFunctions = conn.serverInfo.getStringLocal(6);

    catalogTerm = conn.serverInfo.getStringLocal(18);

    // Flags fetched with getLocal go straight into the Boolean answer fields. The answers assigned
    // Boolean constants further down are the ones that never consult the server.
    supportsExtendedSQLGrammar = conn.serverInfo.getLocal(7);
    storesMixedCaseIdentifiers = conn.serverInfo.getLocal(12);
    supportsMixedCaseQuotedIdentifiers = conn.serverInfo.getLocal(13);
    storesLowerCaseIdentifiers = conn.serverInfo.getLocal(11);
    storesUpperCaseIdentifiers = conn.serverInfo.getLocal(10);
    supportsMixedCaseIdentifiers = conn.serverInfo.getLocal(9);
    supportsAlterTableWithDropColumn = conn.serverInfo.getLocal(18);
    storesUpperCaseQuotedIdentifiers = conn.serverInfo.getLocal(14);
    storesMixedCaseQuotedIdentifiers = conn.serverInfo.getLocal(16);
    supportsColumnAliasing = conn.serverInfo.getLocal(19);
    storesLowerCaseQuotedIdentifiers = conn.serverInfo.getLocal(15);
    supportsAlterTableWithAddColumn = conn.serverInfo.getLocal(17);
    // The four null-ordering answers come from separate entries 48, 49, 50 and 54 and are not
    // checked against one another, so they report whatever combination the server sends.
    nullsAreSortedLow = conn.serverInfo.getLocal(49);
    nullsAreSortedAtStart = conn.serverInfo.getLocal(50);

    searchStringEscape = conn.serverInfo.getStringLocal(12);
    identifierQuoteString = conn.serverInfo.getStringLocal(8);
    timeDateFunctions = conn.serverInfo.getStringLocal(13);
    databaseProductVersion = conn.serverInfo.getStringLocal(14);
    userName = conn.serverInfo.getStringLocal(15);

    dataDefinitionIgnoredInTransactions = conn.serverInfo.getLocal(32);
    nullPlusNonNullIsNull = conn.serverInfo.getLocal(20);
    doesMaxRowSizeIncludeBlobs = conn.serverInfo.getLocal(21);
    supportsGroupByBeyondSelect = conn.serverInfo.getLocal(31);
    locatorsUpdateCopy = conn.serverInfo.getLocal(78);

    supportsLimitedOuterJoins = conn.serverInfo.getLocal(37);
    supportsSchemasInIndexDefinitions = conn.serverInfo.getLocal(38);
    supportsUnion = conn.serverInfo.getLocal(60);
    supportsSchemasInPrivilegeDefinitions = conn.serverInfo.getLocal(42);
    supportsCatalogsInProcedureCalls = conn.serverInfo.getLocal(44);
    supportsCatalogsInDataManipulation = conn.serverInfo.getLocal(43);
    supportsCatalogsInIndexDefinitions = conn.serverInfo.getLocal(46);
    supportsSubqueriesInComparisons = conn.serverInfo.getLocal(55);
    nullsAreSortedHigh = conn.serverInfo.getLocal(48);
    supportsLikeEscapeClause = conn.serverInfo.getLocal(33);
    supportsSchemasInDataManipulation = conn.serverInfo.getLocal(39);
    supportsTableCorrelationNames = conn.serverInfo.getLocal(22);
    supportsConvert = conn.serverInfo.getLocal(24);
    supportsDifferentTableCorrelationNames = conn.serverInfo.getLocal(23);
    supportsUnionAll = conn.serverInfo.getLocal(61);
    supportsSchemasInProcedureCalls = conn.serverInfo.getLocal(40);
    supportsCatalogsInPrivilegeDefinitions = conn.serverInfo.getLocal(47);
    supportsStoredProcedures = conn.serverInfo.getLocal(65);
    supportsBatchUpdates = conn.serverInfo.getLocal(68);
    supportsSelectForUpdate = conn.serverInfo.getLocal(69);
    supportsStoredFunctionsUsingCallSyntax = conn.serverInfo.getLocal(66);
    supportsMultipleOpenResults = conn.serverInfo.getLocal(67);
    supportsCoreSQLGrammar = conn.serverInfo.getLocal(6);
    supportsExpressionsInOrderBy = conn.serverInfo.getLocal(26);
    dataDefinitionCausesTransactionCommit = conn.serverInfo.getLocal(29);
    supportsGroupByUnrelated = conn.serverInfo.getLocal(30);
    supportsOrderByUnrelated = conn.serverInfo.getLocal(27);
    supportsGroupBy = conn.serverInfo.getLocal(28);
    readOnly = conn.serverInfo.getLocal(62);
    isCatalogAtStart = conn.serverInfo.getLocal(63);

    supportsNamedParameters = conn.serverInfo.getLocal(70);
    supportsPositionedDelete = conn.serverInfo.getLocal(73);
    supportsPositionedUpdate = conn.serverInfo.getLocal(74);
    supportsSavepoints = conn.serverInfo.getLocal(75);
    supportsGetGeneratedKeys = conn.serverInfo.getLocal(76);
    generatedKeyAlwaysReturned = conn.serverInfo.getLocal(77);
    supportsNonNullableColumns = conn.serverInfo.getLocal(34);

    supportsStatementPooling = conn.serverInfo.getLocal(80);
    autoCommitFailureClosesAllResultSets = conn.serverInfo.getLocal(81);
    supportsSubqueriesInExists = conn.serverInfo.getLocal(56);
    supportsSubqueriesInIns = conn.serverInfo.getLocal(57);
    supportsSubqueriesInQuantifieds = conn.serverInfo.getLocal(58);
    supportsCorrelatedSubqueries = conn.serverInfo.getLocal(59);

    supportsANSI92FullSQL = conn.serverInfo.getLocal(3);
    supportsIntegrityEnhancementFacility = conn.serverInfo.getLocal(4);

    // The limit indexes run from 7 to 26 but are assigned in no numeric order, so check the number
    // itself, not the neighbouring lines, when adding or moving one.
    maxCursorNameLength = conn.serverInfo.getLengthLocal(16);
    maxStatements = conn.serverInfo.getLengthLocal(23);
    maxColumnsInIndex = conn.serverInfo.getLengthLocal(11);
    maxColumnsInSelect = conn.serverInfo.getLengthLocal(13);
    maxColumnsInTable = conn.serverInfo.getLengthLocal(14);
    maxConnections = conn.serverInfo.getLengthLocal(15);
    maxTablesInSelect = conn.serverInfo.getLengthLocal(25);
    maxColumnsInOrderBy = conn.serverInfo.getLengthLocal(12);
    maxCatalogNameLength = conn.serverInfo.getLengthLocal(20);
    maxBinaryLiteralLength = conn.serverInfo.getLengthLocal(7);
    maxColumnNameLength = conn.serverInfo.getLengthLocal(9);
    maxProcedureNameLength = conn.serverInfo.getLengthLocal(19);
    maxIndexLength = conn.serverInfo.getLengthLocal(17);
    maxColumnsInGroupBy = conn.serverInfo.getLengthLocal(10);
    maxRowSize = conn.serverInfo.getLengthLocal(21);
    maxCharLiteralLength = conn.serverInfo.getLengthLocal(8);
    maxTableNameLength = conn.serverInfo.getLengthLocal(24);
    maxUserNameLength = conn.serverInfo.getLengthLocal(26);
    maxStatementLength = conn.serverInfo.getLengthLocal(22);
    maxSchemaNameLength = conn.serverInfo.getLengthLocal(18);

    // The NoTransactions mode turns off both transaction answers and sets the default isolation to
    // 0. Any other mode keeps both on, sets it to 1 and enables extended conversions.
    int transactionMode = conn.getTransactionMode();
    supportsTransactions = (transactionMode == DDHybridImplConnection.modeNoTransactions)? Boolean.FALSE: Boolean.TRUE;
    supportsDataManipulationTransactionsOnly = (transactionMode == DDHybridImplConnection.modeNoTransactions)? Boolean.FALSE: Boolean.TRUE;
    // From here on the visibility, detection, open-across-commit and file-usage answers are
    // constants, so nothing the server reports can change them.
    ownUpdatesAreVisible = Boolean.FALSE;
    ownDeletesAreVisible = Boolean.FALSE;
    ownInsertsAreVisible = Boolean.FALSE;
    othersUpdatesAreVisible = Boolean.FALSE;
    othersDeletesAreVisible = Boolean.FALSE;
    othersInsertsAreVisible = Boolean.FALSE;
    updatesAreDetected = Boolean.FALSE;
    // This stays FALSE in every mode, while data-manipulation-only transactions are TRUE whenever
    // transactions are enabled. A transactional connection therefore reports transactions limited
    // to data manipulation.
    supportsDataDefinitionAndDataManipulationTransactions = Boolean.FALSE;
    deletesAreDetected = Boolean.FALSE;
    allTablesAreSelectable = Boolean.FALSE;
    insertsAreDetected = Boolean.FALSE;
    allProceduresAreCallable = Boolean.FALSE;
    allowLiteralText = Boolean.FALSE;
    allowDescribe = Boolean.FALSE;
    allowMerge = Boolean.FALSE;
    allowDistinct = Boolean.FALSE;
    activeErrors = Boolean.FALSE;
    activeJdbcApplication = Boolean.FALSE;
    activeDatabase = Boolean.FALSE;
    activeApplication = Boolean.FALSE;
    activeTimestamp = Boolean.FALSE;
    activeVariable = Boolean.FALSE;
    supportsOpenStatementsAcrossRollback = Boolean.FALSE;
    supportsOpenStatementsAcrossCommit = Boolean.FALSE;
    supportsOpenCursorsAcrossRollback = Boolean.FALSE;
    allowIndices = Boolean.FALSE;
    supportsOpenCursorsAcrossCommit = Boolean.FALSE;
    usesLocalFilePerTable = Boolean.FALSE;
    usesLocalFiles = Boolean.FALSE;
    // Only read-only concurrency is reported. This pairs with the forward-only and
    // scroll-insensitive answers set to TRUE at the end of the constructor.
    supportsReadOnlyConcurrency = Boolean.TRUE;
    supportsUpdatableConcurrency = Boolean.FALSE;
    noallowValueConstructor = Boolean.FALSE;

    supportsCatalogsInTableDefinitions = conn.serverInfo.getLocal(45);
    supportsMinimumSQLGrammar = conn.serverInfo.getLocal(5);
    supportsOtherIsolationLevels = Boolean.FALSE;
    // This FALSE is the value the NoTransactions branch keeps. It must stay above the if, or the
    // else branch's TRUE would be overwritten.
    allowExtendedConversions = Boolean.FALSE;
    supportsMultipleResultSets = Boolean.FALSE;
    supportsMultipleTransactions = Boolean.FALSE;
    // Example: with modeNoTransactions the isolation becomes 0 and extended conversions stay
    // FALSE. Any other mode gives isolation 1 and extended conversions TRUE.
    if (transactionMode == DDHybridImplConnection.modeNoTransactions)
    {
      defaultTransactionIsolation = new Integer(0);
    }
    else
    {
      allowExtendedConversions = Boolean.TRUE;
      defaultTransactionIsolation = new Integer(1);
    }
    supportsANSI92EntryLevelSQL = conn.serverInfo.getLocal(0);
    supportsANSI92IntermediateSQL = conn.serverInfo.getLocal(1);
    trueForRound0 = false;
    supportsOuterJoins = conn.serverInfo.getLocal(35);
    supportsFullOuterJoins = conn.serverInfo.getLocal(36);
    supportsScrollSensitive = Boolean.FALSE;
    supportsScrollInsensitive = Boolean.TRUE;
    nullsAreSortedAtEnd = conn.serverInfo.getLocal(54);
    supportsForwardOnly = Boolean.TRUE;
    supportsSchemasInTableDefinitions = conn.serverInfo.getLocal(41);
  }


  // ConnectionInfo

  /**
   * {@inheritDoc}
   * <p/>
   * Reads the catalog names from the server.
   */
  @Override
  protected NameList getCatalogNames() throws SQLException
  {
    NameList catalogs = new NameList();
    // Each call uses its own executor. The finally block closes it even when send or reading a row
    // throws.
    StatementExecutor cursor = new StatementExecutor(connection);
    try
    {
      // send may log in again and retry once, so a failover can occur in the middle of this call.
      send(PredefinedMessages.CATALOGS_REQUEST, cursor);
      while (cursor.nextRow())
      {
        // Only result column 1 is read. Each row adds its string as returned, and this loop does
        // no filtering or de-duplication.
        catalogs.add(cursor.getField(1, -1).state.getString(-1, connection.exceptions));
      }
    }
    finally
    {
      cursor.close();
    }
    return catalogs;
  }

  /**
   * {@inheritDoc}
   * <p/>
   * This implementation ignores {@code conn} and returns the type information
   * held by the connection.
   */
  @Override
  protected TypeInfoTable getTypeInfo(ColumnSource conn) throws SQLException
  {
    // The connection's stored table is returned without a server round trip, and the conn
    // parameter is never read.
    return connection.typeInfoTable;
  }

  /**
   * Reads the type information from the server.
   *
   * @return a new {@link TypeInfoTable}
   * @throws SQLException if problems occur
   */
  public TypeInfoTable createTypeInfo() throws SQLException
  {
    TypeInfoTable typeInfo = new TypeInfoTable();
    StatementExecutor cursor = new StatementExecutor(connection);
    try
    {
      // The predefined type-info request takes no arguments; its rows are read by column position
      // below.
      send(PredefinedMessages.TYPE_INFO_REQUEST, cursor);
      while (cursor.nextRow())
      {
        TypeInfo row = new TypeInfo();
        // Positions follow the standard JDBC getTypeInfo column layout, from TYPE_NAME at 1 to
        // NUM_PREC_RADIX at 18. String columns go straight to getString without an isNull check.
        row.typeName = cursor.getField(1, -1).state.getString(-1, connection.exceptions);
        BaseData col2 = cursor.getField(2, -1).state;
        // Numeric and boolean columns are checked with isNull first, so an SQL NULL becomes a Java
        // null rather than a converted value.
        row.dataType = col2.isNull() ? null : col2.getShort(connection.exceptions);
        BaseData col3 = cursor.getField(3, -1).state;
        row.precision = col3.isNull() ? null : col3.getInt(connection.exceptions);
        row.literalPrefix = cursor.getField(4, -1).state.getString(-1, connection.exceptions);
        row.literalSuffix = cursor.getField(5, -1).state.getString(-1, connection.exceptions);
        row.createParams = cursor.getField(6, -1).state.getString(-1, connection.exceptions);
        BaseData col7 = cursor.getField(7, -1).state;
        row.nullable = col7.isNull() ? null : col7.getShort(connection.exceptions);
        BaseData col8 = cursor.getField(8, -1).state;
        row.caseSensitive = col8.isNull() ? null : col8.getBoolean(connection.exceptions);
        BaseData col9 = cursor.getField(9, -1).state;
        row.searchable = col9.isNull() ? null : col9.getShort(connection.exceptions);
        BaseData col10 = cursor.getField(10, -1).state;
        row.unsignedAttribute = col10.isNull() ? null : col10.getBoolean(connection.exceptions);
        BaseData col11 = cursor.getField(11, -1).state;
        row.fixedPrecScale = col11.isNull() ? null : col11.getBoolean(connection.exceptions);
        BaseData col12 = cursor.getField(12, -1).state;
        row.autoIncrement = col12.isNull() ? null : col12.getBoolean(connection.exceptions);
        row.localTypeName = cursor.getField(13, -1).state.getString(-1, connection.exceptions);
        BaseData col14 = cursor.getField(14, -1).state;
        row.minimumScale = col14.isNull() ? null : col14.getShort(connection.exceptions);
        BaseData col15 = cursor.getField(15, -1).state;
        row.maximumScale = col15.isNull() ? null : col15.getShort(connection.exceptions);
        // Columns 16 and 17 are skipped. Only 18 is read after 15, and it fills numPrecRadix.
        BaseData col18 = cursor.getField(18, -1).state;
        row.numPrecRadix = col18.isNull() ? null : col18.getInt(connection.exceptions);
        // A TypeInfo is added for every row the cursor returns, in server order.
        typeInfo.addRow(row);
      }
    }
    finally
    {
      cursor.close();
    }
    return typeInfo;
  }

  /**
   * Returns an {@link ExecutionOptions} that contains the results of the given
   * request parameters.
   *
   * @param requestType type of the request to be executed
   * @param arguments parameters to the request
   * @param expected expected columns for the result set
   * @param missing populated when new columns are found
   * @return the results of the request, or {@code null} for an unknown request type
   * @throws SQLException if problems occur
   */
  @Override
  protected ExecutionOptions executeRequest(int requestType, ArgumentReader arguments, ColumnSource expected, ColumnDescriptors missing) throws SQLException
  {
    // create the message
    Message message = null;
    // Each request constant maps to exactly one builder. The builders read different argument
    // positions, so the request constant and its builder must stay paired.
    switch (requestType)
    {
    case TABLES:
      message = buildCatalogTypesMessage(arguments);
      break;
    case COLUMNS:
      message = buildFourStringMessage(arguments);
      break;
    case PROCEDURES:
      message = buildPrimaryThreeStringMessage(arguments);
      break;
    case PROCEDURE_COLUMNS:
      message = buildPrimarySingleStringMessage(arguments);
      break;
    case BEST_ROW_IDENTIFIER:
      message = buildConnectionSettingsMessage(arguments);
      break;
    case TABLE_TYPES:
      // TABLE_TYPES reuses a predefined message, so its arguments are never read before being
      // released below.
      message = PredefinedMessages.NO_ARGUMENTS_REQUEST;
      break;
    case COLUMN_PRIVILEGES:
      message = buildExtendedLabelMessage(arguments);
      break;
    case CROSS_REFERENCE:
      message = buildSixStringMessage(arguments);
      break;
    case EXPORTED_KEYS:
      message = buildPlainStringMessage(arguments);
      break;
    case IMPORTED_KEYS:
      message = buildAuxiliaryStringMessage(arguments);
      break;
    case INDEX_INFO:
      message = buildBooleanPairMessage(arguments);
      break;
    case PRIMARY_KEYS:
      message = buildTypedStringMessage(arguments);
      break;
    case SCHEMAS:
      // SCHEMAS is the only case whose builder checks for null arguments. Every other builder
      // dereferences arguments directly.
      message = buildTwoStringMessage(arguments);
      break;
    case VERSION_COLUMNS:
      message = buildThreeStringRequestMessage(arguments);
      break;
    case UDTS:
      message = buildIntArrayMessage(arguments);
      break;
    case SUPER_TYPES:
      message = buildNamedObjectMessage(arguments);
      break;
    case SUPER_TABLES:
      message = buildSchemaListMessage(arguments);
      break;
    case TABLE_PRIVILEGES:
      message = buildCatalogListMessage(arguments);
      break;
    case ATTRIBUTES:
      message = buildTextMessage(arguments);
      break;
    case FUNCTIONS:
      message = buildSecondaryThreeStringMessage(arguments);
      break;
    case FUNCTION_COLUMNS:
      message = buildSecondarySingleStringMessage(arguments);
      break;
    default:
    {
      // An unmatched type returns null before the release calls below and before anything is sent
      // to the server.
      return null;
    }
    }
    // The release happens only after the switch, because the builders must first copy their values
    // out of arguments. Moving it above the switch would leave them nothing to read.
    if (arguments != null)
    {
      arguments.release();
    }
    if (expected != null)
    {
      expected.release();
    }

    // get the results
    StatementExecutor cursor = new StatementExecutor(connection);
    send(message, cursor);
    if (missing != null)
    {
      // check for added columns
      int actual = cursor.columns.length;
      int columnLimit = missing.size();
      // Columns are added only when the caller expects at least one column and the server returned
      // more. Example: 10 expected and 13 returned gives addedDelta 3, describing cursor columns
      // 10, 11 and 12.
      if (columnLimit != 0 && actual > columnLimit)
      {
        // describe each result column beyond the expected ones
        int addedDelta = actual - columnLimit;
        for (int i = 0; i < addedDelta; ++i)
        {
          // cursor.columns is zero-based, so index columnLimit is the first column beyond the
          // expected ones.
          ColumnInfo correct = cursor.columns[columnLimit + i];
          ColumnInfo col = new ColumnInfo(correct.sqlType);
          // The server column supplies type, length, name and label, and its length is used for
          // both length and precision. The other attributes are fixed: not a key, not
          // auto-increment, nullable and updatability 1.
          col.length = col.precision = correct.length;
          col.columnName = correct.columnName;
          col.columnLabel = correct.columnLabel;
          col.primaryKey = false;
          col.autoIncrement = false;
          col.nullable = true;
          col.updatability = 1;
          missing.add(col);
        }
      }
    }
    // The result set receives the already-sent cursor by field assignment, and its move advances
    // that same cursor.
    HybridResultSet results = new HybridResultSet(connection);
    results.cursor = cursor;
    return results;
  }

  /**
   * {@inheritDoc}
   * <p/>
   * Always succeeds.
   */
  @Override
  public boolean verify(int expected, int actual) throws SQLException
  {
    // Both values are ignored, so no mismatch is ever reported.
    return true;
  }

  /**
   * Sends the message on the given cursor. The loop ends only by returning after a successful send
   * or by throwing, so at most two sends happen.
   */
  private final void send(Message message, StatementExecutor cursor) throws SQLException
  {
    for (int i = 0;;)
    {
      try
      {
        cursor.sendRequest(message);
        // Warning 18006, carrying the retry count, is added only when a retried send succeeds. A
        // first-try success adds no warning.
        if (i > 0)
        {
          connection.warnings.addWarning(18006, new String[] { "" + i });
        }
        return;
      }
      catch (SQLException failed)
      {
        int error = failed.getErrorCode();
        // Because && binds tighter than ||, this rethrows any error other than the two failover
        // codes, and it also rethrows either code once a retry has already been made.
        if (error != DDHybridImplConnection.connectionErrorCode && error != DDHybridImplConnection.timeoutErrorCode || i >= 1)
        {
          throw failed;
        }

        // log in again and retry the request once
        connection.logger.config("Attempting failover login");
        // The flag passed to login is true only for 222206026, so the two retryable codes lead
        // to different re-login calls.
        connection.login(error == DDHybridImplConnection.timeoutErrorCode);
        // The counter rises only after login returns. If login throws, that exception propagates
        // and warning 18007 is not added.
        i++;
        connection.warnings.addWarning(18007);
      }
    }
  }

  /**
   * Positions 1 to 3 are cast to String and position 4 to String[]. An argument of another type
   * throws ClassCastException, and arguments must not be null.
   */
  private final Message buildCatalogTypesMessage(ArgumentReader arguments) throws SQLException
  {
    CatalogTypesMessage message = new CatalogTypesMessage();
    message.setCatalog((String) arguments.getArgument(1));
    message.setSchemaPattern((String) arguments.getArgument(2));
    message.setTableNamePattern((String) arguments.getArgument(3));
    message.setTypes((String[]) arguments.getArgument(4));
    return message;
  }

  private final Message buildThreeStringRequestMessage(ArgumentReader arguments) throws SQLException
  {
    ThreeStringRequestMessage message = new ThreeStringRequestMessage();
    message.setCatalog((String) arguments.getArgument(1));
    message.setSchema((String) arguments.getArgument(2));
    message.setTable((String) arguments.getArgument(3));
    return message;
  }

  /**
   * Positions 1 to 4 map in order to name, kind, owner and comment.
   */
  private final Message buildFourStringMessage(ArgumentReader arguments) throws SQLException
  {
    FourStringMessage message = new FourStringMessage();
    message.setName((String) arguments.getArgument(1));
    message.setKind((String) arguments.getArgument(2));
    message.setOwner((String) arguments.getArgument(3));
    message.setComment((String) arguments.getArgument(4));
    return message;
  }

  private final Message buildExtendedLabelMessage(ArgumentReader arguments) throws SQLException
  {
    ExtendedLabelMessage message = new ExtendedLabelMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    message.setColumnNamePattern((String) arguments.getArgument(4));
    return message;
  }

  /**
   * Positions 1 to 3 and 5 to 7 are read, and position 4 is never used.
   */
  private final Message buildSixStringMessage(ArgumentReader arguments) throws SQLException
  {
    SixStringMessage message = new SixStringMessage();
    message.setName((String) arguments.getArgument(1));
    message.setKind((String) arguments.getArgument(2));
    message.setOwner((String) arguments.getArgument(3));
    message.setComment((String) arguments.getArgument(5));
    message.setRemarks((String) arguments.getArgument(6));
    message.setStatus((String) arguments.getArgument(7));
    return message;
  }

  /**
   * Positions 1 to 3 are copied in order. The same pattern is used by the typed-string,
   * named-object, schema-list and catalog-list builders.
   */
  private final Message buildPlainStringMessage(ArgumentReader arguments) throws SQLException
  {
    PlainStringMessage message = new PlainStringMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  /**
   * Only positions 5 to 7 are read, and positions 1 to 3 are ignored.
   */
  private final Message buildAuxiliaryStringMessage(ArgumentReader arguments) throws SQLException
  {
    AuxiliaryStringMessage message = new AuxiliaryStringMessage();
    message.setFirst((String) arguments.getArgument(5));
    message.setSecond((String) arguments.getArgument(6));
    message.setThird((String) arguments.getArgument(7));
    return message;
  }

  private final Message buildTypedStringMessage(ArgumentReader arguments) throws SQLException
  {
    TypedStringMessage message = new TypedStringMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  /**
   * Positions 4 and 14 are unboxed, so each must be a non-null Boolean or a NullPointerException
   * is thrown.
   */
  private final Message buildBooleanPairMessage(ArgumentReader arguments) throws SQLException
  {
    BooleanPairMessage message = new BooleanPairMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    message.setUnique(((Boolean) arguments.getArgument(4)).booleanValue());
    message.setApproximate(((Boolean) arguments.getArgument(14)).booleanValue());
    return message;
  }

  /**
   * The scope comes from argument 1 and must be a non-null Integer. The nullable flag comes from
   * argument 12 and must be a non-null Boolean, because both are unboxed.
   */
  private final Message buildConnectionSettingsMessage(ArgumentReader arguments) throws SQLException
  {
    ConnectionSettingsMessage message = new ConnectionSettingsMessage();
    // Catalog, schema and table come from positions 9 to 11 rather than 1 to 3.
    message.setCatalog((String) arguments.getArgument(9));
    message.setSchema((String) arguments.getArgument(10));
    message.setTable((String) arguments.getArgument(11));
    message.setScope(((Integer) arguments.getArgument(1)).intValue());
    message.setNullable(((Boolean) arguments.getArgument(12)).booleanValue());
    return message;
  }

  private final Message buildNamedObjectMessage(ArgumentReader arguments) throws SQLException
  {
    NamedObjectMessage message = new NamedObjectMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  /**
   * This is the only builder that accepts null arguments, and it then sends the message with
   * nothing set. The arguments are used in reverse order: argument 2 becomes the schema pattern and
   * argument 1 the catalog.
   */
  private final Message buildTwoStringMessage(ArgumentReader arguments) throws SQLException
  {
    TwoStringMessage message = new TwoStringMessage();
    if (arguments != null)
    {
      message.setSchemaPattern((String) arguments.getArgument(2));
      message.setCatalog((String) arguments.getArgument(1));
    }
    return message;
  }

  private final Message buildPrimaryThreeStringMessage(ArgumentReader arguments) throws SQLException
  {
    // This matches buildSecondaryThreeStringMessage except for the constructor value, 33 here
    // against 28 there, which is all that separates the PROCEDURES message from the FUNCTIONS one.
    ThreeStringBaseMessage message = new ThreeStringBaseMessage(33);
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  private final Message buildPrimarySingleStringMessage(ArgumentReader arguments) throws SQLException
  {
    // This matches buildSecondarySingleStringMessage except for the constructor value, 32 here
    // against 27 there, which separates the PROCEDURE_COLUMNS message from the FUNCTION_COLUMNS
    // one.
    SingleStringMessage message = new SingleStringMessage(32);
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    message.setColumnNamePattern((String) arguments.getArgument(4));
    return message;
  }

  private final Message buildSecondaryThreeStringMessage(ArgumentReader arguments) throws SQLException
  {
    ThreeStringBaseMessage message = new ThreeStringBaseMessage(28);
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  private final Message buildSecondarySingleStringMessage(ArgumentReader arguments) throws SQLException
  {
    SingleStringMessage message = new SingleStringMessage(27);
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    message.setColumnNamePattern((String) arguments.getArgument(4));
    return message;
  }

  private final Message buildTextMessage(ArgumentReader arguments) throws SQLException
  {
    // Positions 1 to 3 fill the first three fields, and position 4 is the attribute name pattern.
    TextMessage message = new TextMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    message.setAttributeNamePattern((String) arguments.getArgument(4));
    return message;
  }

  private final Message buildCatalogListMessage(ArgumentReader arguments) throws SQLException
  {
    CatalogListMessage message = new CatalogListMessage();
    message.setCatalog((String) arguments.getArgument(1));
    message.setSchemaPattern((String) arguments.getArgument(2));
    message.setTableNamePattern((String) arguments.getArgument(3));
    return message;
  }

  private final Message buildSchemaListMessage(ArgumentReader arguments) throws SQLException
  {
    SchemaListMessage message = new SchemaListMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    return message;
  }

  private final Message buildIntArrayMessage(ArgumentReader arguments) throws SQLException
  {
    IntArrayMessage message = new IntArrayMessage();
    message.setFirst((String) arguments.getArgument(1));
    message.setSecond((String) arguments.getArgument(2));
    message.setThird((String) arguments.getArgument(3));
    // Position 4 must be an int array or null. Any other type throws ClassCastException, and the
    // array is passed to setValues as given.
    message.setValues((int[])arguments.getArgument(4));
    return message;
  }
}
