package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.jdbc.ddhybrid.ArgumentReader;
import com.ellefen.jdbc.ddhybrid.ColumnSource;

import java.sql.SQLException;

/**
 * A connection's metadata handler: the capability answers that {@link BaseDatabaseMetaData}
 * gives, filled in by the driver from the server's information at login, and the requests behind
 * the DatabaseMetaData methods that return a result set.
 */
public abstract class ConnectionInfo
{
  /** Request types of {@link #executeRequest}: the DatabaseMetaData method each one serves. */
  public static final int TABLES = 1;
  /**
   * executeRequest tells requests apart only by these values, so each must stay unique; a handler
   * returns null for a value it does not serve.
   */
  public static final int COLUMNS = 2;
  /**
   * 3 and 4 are not taken by any constant here.
   */
  public static final int PROCEDURES = 5;
  public static final int PROCEDURE_COLUMNS = 6;
  public static final int BEST_ROW_IDENTIFIER = 7;
  public static final int TABLE_TYPES = 8;
  public static final int COLUMN_PRIVILEGES = 9;
  public static final int CROSS_REFERENCE = 10;
  public static final int EXPORTED_KEYS = 11;
  public static final int IMPORTED_KEYS = 12;
  public static final int INDEX_INFO = 13;
  public static final int PRIMARY_KEYS = 14;
  public static final int SCHEMAS = 15;
  public static final int VERSION_COLUMNS = 16;
  public static final int UDTS = 17;
  public static final int SUPER_TYPES = 18;
  public static final int SUPER_TABLES = 19;
  public static final int TABLE_PRIVILEGES = 20;
  public static final int ATTRIBUTES = 21;
  public static final int PSEUDO_COLUMNS = 22;
  public static final int FUNCTIONS = 23;
  public static final int FUNCTION_COLUMNS = 24;

  // String answers
  public String sqlKeywords, stringFunctions, schemaTerm, extraNameCharacters, procedureTerm,
      systemFunctions, catalogSeparator, numericFunctions, catalogTerm, searchStringEscape,
      identifierQuoteString, timeDateFunctions, databaseProductVersion, userName;

  // numeric answers (limits, versions, default isolation)
  public int databaseMajorVersion, databaseMinorVersion, maxCursorNameLength, maxStatements,
      maxColumnsInIndex, maxColumnsInSelect, maxColumnsInTable, maxConnections, maxTablesInSelect,
      maxColumnsInOrderBy, maxCatalogNameLength, maxBinaryLiteralLength, maxColumnNameLength,
      maxProcedureNameLength, maxIndexLength, maxColumnsInGroupBy, maxRowSize, maxCharLiteralLength,
      maxTableNameLength, maxUserNameLength, maxStatementLength, maxSchemaNameLength,
      defaultTransactionIsolation;

  // boolean answers
  public boolean supportsExtendedSQLGrammar, storesMixedCaseIdentifiers,
      supportsMixedCaseQuotedIdentifiers, storesLowerCaseIdentifiers, storesUpperCaseIdentifiers,
      supportsMixedCaseIdentifiers, supportsAlterTableWithDropColumn,
      storesUpperCaseQuotedIdentifiers, storesMixedCaseQuotedIdentifiers, supportsColumnAliasing,
      storesLowerCaseQuotedIdentifiers, supportsAlterTableWithAddColumn, nullsAreSortedLow,
      nullsAreSortedAtStart, dataDefinitionIgnoredInTransactions, nullPlusNonNullIsNull,
      doesMaxRowSizeIncludeBlobs, supportsGroupByBeyondSelect, locatorsUpdateCopy,
      supportsLimitedOuterJoins, supportsSchemasInIndexDefinitions, supportsUnion,
      supportsSchemasInPrivilegeDefinitions, supportsCatalogsInProcedureCalls,
      supportsCatalogsInDataManipulation, supportsCatalogsInIndexDefinitions,
      supportsSubqueriesInComparisons, nullsAreSortedHigh, supportsLikeEscapeClause,
      supportsSchemasInDataManipulation, supportsTableCorrelationNames, supportsConvert,
      supportsDifferentTableCorrelationNames, supportsUnionAll, supportsSchemasInProcedureCalls,
      supportsCatalogsInPrivilegeDefinitions, supportsStoredProcedures, supportsBatchUpdates,
      supportsSelectForUpdate, supportsStoredFunctionsUsingCallSyntax, supportsMultipleOpenResults,
      supportsCoreSQLGrammar, supportsExpressionsInOrderBy, dataDefinitionCausesTransactionCommit,
      supportsGroupByUnrelated, supportsOrderByUnrelated, supportsGroupBy, readOnly,
      isCatalogAtStart, supportsNamedParameters, supportsPositionedDelete, supportsPositionedUpdate,
      supportsSavepoints, supportsGetGeneratedKeys, generatedKeyAlwaysReturned,
      supportsNonNullableColumns, supportsStatementPooling, autoCommitFailureClosesAllResultSets,
      supportsSubqueriesInExists, supportsSubqueriesInIns, supportsSubqueriesInQuantifieds,
      supportsCorrelatedSubqueries, supportsANSI92FullSQL, supportsIntegrityEnhancementFacility,
      supportsTransactions, supportsDataManipulationTransactionsOnly, ownUpdatesAreVisible,
      ownDeletesAreVisible, ownInsertsAreVisible, othersUpdatesAreVisible, othersDeletesAreVisible,
      othersInsertsAreVisible, updatesAreDetected,
      supportsDataDefinitionAndDataManipulationTransactions, deletesAreDetected,
      allTablesAreSelectable, insertsAreDetected, allProceduresAreCallable, allowLiteralText,
      allowDescribe, allowMerge, allowDistinct, activeErrors, activeJdbcApplication, activeDatabase,
      activeApplication, activeTimestamp, activeVariable, supportsOpenStatementsAcrossRollback,
      supportsOpenStatementsAcrossCommit, supportsOpenCursorsAcrossRollback, allowIndices,
      supportsOpenCursorsAcrossCommit, usesLocalFilePerTable, usesLocalFiles,
      supportsReadOnlyConcurrency, supportsUpdatableConcurrency, noallowValueConstructor,
      supportsCatalogsInTableDefinitions, supportsMinimumSQLGrammar, supportsOtherIsolationLevels,
      allowExtendedConversions, supportsMultipleResultSets, supportsMultipleTransactions,
      supportsANSI92EntryLevelSQL, supportsANSI92IntermediateSQL, trueForRound0, supportsOuterJoins,
      supportsFullOuterJoins, supportsScrollSensitive, supportsScrollInsensitive,
      nullsAreSortedAtEnd, supportsForwardOnly, supportsSchemasInTableDefinitions;

  /** Whether the protocol versions the server sent at login stay in force. */
  public boolean honorsProtocolVersions = true;

  /**
   * Runs a metadata request.
   *
   * @param requestType one of the request type constants
   * @param arguments the method's arguments, or null for a method without any
   * @param expected the columns JDBC gives the result
   * @param missing holds the expected columns; columns the server sends beyond them are added
   * @return the result rows, or null for a request type the handler does not serve
   */
  protected abstract ExecutionOptions executeRequest(int requestType, ArgumentReader arguments, ColumnSource expected, ColumnDescriptors missing) throws SQLException;

  /**
   * @return the catalog names
   */
  protected abstract NameList getCatalogNames() throws SQLException;

  /**
   * @param expected the columns JDBC gives the type information
   * @return the type information
   */
  protected abstract TypeInfoTable getTypeInfo(ColumnSource expected) throws SQLException;

  /**
   * Checks a count the server reported against the expected one.
   */
  public abstract boolean verify(int expected, int actual) throws SQLException;
}
