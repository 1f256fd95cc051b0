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
  public static final int COLUMNS = 2;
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
  public String localPassword, localText, localNorms, localSpecial, localBusiness, localSystem,
      localDistribution, localMonetary, localNull, activeErrorState, versionScale, localTimestamp,
      localVersion, userId;

  // numeric answers (limits, versions, default isolation)
  public int localStatement, localStatementLimit, lengthFeeds, lengthCombined, lengthCall,
      lengthConstant, lengthForced, lengthForcing, maxColumnIndex, lengthParameters, lengthSorted,
      lengthNull, lengthDistinct, lengthZone, lengthGrouped, lengthFraction, lengthPadding,
      lengthWord, lengthHaving, lengthSearches, lengthContent, lengthOrder, supportsISapi;

  // boolean answers
  public boolean bitPrecisionOld, hostedAreTable, optimizerMonthLimit, tablesWithTriggers,
      supportsMerge, bit4Precision, ordinalTypes, unicodePrecision, unicodeSharedPrecision,
      nvarcharMinPrecision, unicodeMinPrecision, varbinaryPrecision, minDoublePrecision,
      maxDoublePrecision, invalidTransaction, maxColumns, maxRowSize, bulkColumns, bulkRows,
      invalidColumn, invalidIndex, invalidNumeric, invalidExtract, invalidCatalog, invalidString,
      invalidBatch, warnTruncate, warnNullEliminated, invalidMetadata, invalidRowInsert,
      invalidDiagnostics, invalidConversion, invalidStatement, warnSetByForwardOnly,
      invalidPrepared, invalidReturn, invalidProcedure, batchUpdates, noserverCursors,
      invalidPrepare, invalidDescribe, warnObjectName, invalidModify, implicitCommit,
      invalidBookmark, invalidClosed, invalidRead, readOnly, ignoredTransaction, serverParameter,
      outNotSupported, outputNotFilled, useOfTableParameter, notNullableParameter,
      tableIndexParameter, databaseMaxedOut, invalidLoop, invalidCursorUpdate, flushRead,
      flushInput, flushOutput, partialRead, trueForScale0, trueForPrecision0, supportsSchemas,
      supportsSelect, supportsLiteralMin, supportsExtract, supportsSize, supportsSimilar,
      supportsSchemasDrop, supportsTemporary, time_function, supportsTrans, hostedIsolated,
      hostedAreTables, hostedAreDistinct, hostedAreProcedures, allowLiteralText, allowDescribe,
      allowMerge, allowDistinct, activeErrors, activeJdbcApplication, activeDatabase,
      activeApplication, activeTimestamp, activeVariable, activeReplication,
      activeForwardReferences, allowSharedRead, allowIndices, activeActive, activeLogDump,
      allowDump, noallowDefaults, noallowMax, noallowValueConstructor, bidual, activeContexts,
      trueForIsolation3, allowExtendedConversions, supportsMultiple, allowExtendedOptions,
      supportsFIPS, supportsEfor, trueForRound0, activeLocale, activeMode, trueForTruncate3,
      trueForUpdate4, activeBulk, trueForUpdate3, activeInsert;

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
