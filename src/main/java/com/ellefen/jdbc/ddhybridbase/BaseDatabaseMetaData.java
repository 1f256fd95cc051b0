/*
 * Implements java.sql.DatabaseMetaData over a BaseConnection and its ConnectionInfo. Scalar
 * answers such as strings, limits, flags and database versions are read straight from
 * ConnectionInfo fields. A few answers are fixed here, and the driver's own version is read from
 * base.properties. Most result-set methods pack their arguments into an ArgumentReader in the
 * slots the request's message builder reads. They then pass a request type, that reader and the
 * JDBC column names and types to ConnectionInfo.executeRequest through request, and wrap the rows
 * in a BaseResultSet. Catalogs, type info, the client-info list and empty type filters are built
 * locally through local instead. Any method that reads info needs a non-null ConnectionInfo.
 */
package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ResourceProperties;
import com.ellefen.jdbc.ddhybrid.ArgumentReader;
import com.ellefen.jdbc.ddhybrid.ColumnSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Locale;

/**
 * The java.sql.DatabaseMetaData of the base layer. The capability answers come from the
 * connection's {@link ConnectionInfo}; the result sets from its requests, with the columns that
 * JDBC gives each method.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
  /**
   * Short names for the java.sql.Types codes used in the type arrays below: VARCHAR, SMALLINT,
   * INTEGER, BOOLEAN and BIGINT.
   */
  private static final int V = Types.VARCHAR, S = Types.SMALLINT, I = Types.INTEGER,
      B = Types.BOOLEAN, L = Types.BIGINT;

  /**
   * Each column-name array below is paired by index with the type array of the same prefix, and
   * describe reads types[i] for each name. The two arrays must therefore keep the same length and
   * order, here 9 names and 9 codes. Lists with no type array of their own get all VARCHAR through
   * varchars.
   */
  private static final String[] PROCEDURES_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
      "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE",
      "SPECIFIC_NAME" };
  /**
   * Only PROCEDURE_TYPE, at position 7, is SMALLINT.
   */
  private static final int[] PROCEDURES_TYPES = { V, V, V, V, V, V, V, S, V };
  /**
   * 20 names, matched one for one by PROCEDURE_COLUMNS_TYPES.
   */
  private static final String[] PROCEDURE_COLUMNS_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
      "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION",
      "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
      "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
  /**
   * COLUMN_TYPE, SCALE, RADIX and NULLABLE are SMALLINT. DATA_TYPE, PRECISION, LENGTH and the four
   * counts from SQL_DATA_TYPE to ORDINAL_POSITION are INTEGER.
   */
  private static final int[] PROCEDURE_COLUMNS_TYPES = { V, V, V, V, S, I, V, I, I, S, S, S, V, V,
      I, I, I, I, V, V };
  private static final String[] TABLES_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME",
      "REF_GENERATION" };
  /**
   * All ten table columns are text.
   */
  private static final int[] TABLES_TYPES = { V, V, V, V, V, V, V, V, V, V };
  /**
   * Used by both getSchemas methods, with all-VARCHAR types.
   */
  private static final String[] SCHEMAS_COLUMNS = { "TABLE_SCHEM", "TABLE_CATALOG" };
  private static final String[] CATALOGS_COLUMNS = { "TABLE_CAT" };
  private static final String[] TABLE_TYPES_COLUMNS = { "TABLE_TYPE" };
  private static final String[] COLUMNS_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
      "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
      "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
      "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
  /**
   * 24 codes for the 24 names. SOURCE_DATA_TYPE, at position 21, is the only SMALLINT.
   */
  private static final int[] COLUMNS_TYPES = { V, V, V, V, I, V, I, I, I, I, I, V, V, I, I, I, I, V,
      V, V, V, S, V, V };
  /**
   * Column and table privileges are all text, so neither list has a type array.
   */
  private static final String[] COLUMN_PRIVILEGES_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM",
      "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
  private static final String[] TABLE_PRIVILEGES_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM",
      "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
  /**
   * Shared by getBestRowIdentifier and getVersionColumns, which JDBC gives the same eight columns.
   */
  private static final String[] ROW_IDENTIFIER_COLUMNS = { "SCOPE", "COLUMN_NAME", "DATA_TYPE",
      "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
  /**
   * SCOPE, DECIMAL_DIGITS and PSEUDO_COLUMN are SMALLINT.
   */
  private static final int[] ROW_IDENTIFIER_TYPES = { S, V, I, V, I, I, S, S };
  private static final String[] PRIMARY_KEYS_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
  /**
   * KEY_SEQ, at position 4, is the only SMALLINT.
   */
  private static final int[] PRIMARY_KEYS_TYPES = { V, V, V, V, S, V };
  /**
   * Shared by getImportedKeys, getExportedKeys and getCrossReference.
   */
  private static final String[] KEYS_COLUMNS = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
      "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
      "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
  /**
   * KEY_SEQ, UPDATE_RULE, DELETE_RULE and DEFERRABILITY are SMALLINT; the rest are text.
   */
  private static final int[] KEYS_TYPES = { V, V, V, V, V, V, V, V, S, S, S, V, V, S };
  private static final String[] TYPE_INFO_COLUMNS = { "TYPE_NAME", "DATA_TYPE", "PRECISION",
      "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE",
      "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME",
      "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
  /**
   * Also used by getTypeInfo to type each value it builds, so a change here changes both the
   * column and the value's holder.
   */
  private static final int[] TYPE_INFO_TYPES = { V, I, I, V, V, V, S, B, S, B, B, B, V, S, S, I, I,
      I };
  private static final String[] INDEX_INFO_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME",
      "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
  /**
   * NON_UNIQUE is BOOLEAN, and CARDINALITY and PAGES are BIGINT.
   */
  private static final int[] INDEX_INFO_TYPES = { V, V, V, B, V, V, S, S, V, V, L, L, V };
  private static final String[] UDTS_COLUMNS = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
      "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
  /**
   * DATA_TYPE is INTEGER and BASE_TYPE is SMALLINT.
   */
  private static final int[] UDTS_TYPES = { V, V, V, V, I, V, S };
  /**
   * Super types and super tables have no type arrays; their methods pass varchars of these names.
   */
  private static final String[] SUPER_TYPES_COLUMNS = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
      "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" };
  private static final String[] SUPER_TABLES_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
      "SUPERTABLE_NAME" };
  private static final String[] ATTRIBUTES_COLUMNS = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
      "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
      "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
      "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
      "SOURCE_DATA_TYPE" };
  /**
   * 21 codes for the 21 attribute columns. SOURCE_DATA_TYPE, the last one, is SMALLINT.
   */
  private static final int[] ATTRIBUTES_TYPES = { V, V, V, V, I, V, I, I, I, I, V, V, I, I, I, I, V,
      V, V, V, S };
  private static final String[] CLIENT_INFO_COLUMNS = { "NAME", "MAX_LEN", "DEFAULT_VALUE",
      "DESCRIPTION" };
  /**
   * Only getClientInfoProperties uses these, for its empty result.
   */
  private static final int[] CLIENT_INFO_TYPES = { V, I, V, V };
  private static final String[] FUNCTIONS_COLUMNS = { "FUNCTION_CAT", "FUNCTION_SCHEM",
      "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
  /**
   * FUNCTION_TYPE, at position 4, is the only SMALLINT.
   */
  private static final int[] FUNCTIONS_TYPES = { V, V, V, V, S, V };
  private static final String[] FUNCTION_COLUMNS_COLUMNS = { "FUNCTION_CAT", "FUNCTION_SCHEM",
      "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION",
      "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
      "IS_NULLABLE", "SPECIFIC_NAME" };
  /**
   * 17 codes for the 17 function-column names.
   */
  private static final int[] FUNCTION_COLUMNS_TYPES = { V, V, V, V, S, I, V, I, I, S, S, S, V, I, I,
      V, V };
  private static final String[] PSEUDO_COLUMNS_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM",
      "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX",
      "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
  /**
   * 12 codes. COLUMN_USAGE is text, and the four sizes and CHAR_OCTET_LENGTH are INTEGER.
   */
  private static final int[] PSEUDO_COLUMNS_TYPES = { V, V, V, V, I, I, I, I, V, V, I, V };

  /**
   * Becomes the Connection answer and the connection under every result set built here.
   */
  private final BaseConnection connection;
  /**
   * The source of nearly every answer; see the constructor for when it may be null.
   */
  private final ConnectionInfo info;

  /**
   * @param connection the connection described
   * @param connectionInfo its metadata handler; null when only the driver version is asked for
   */
  public BaseDatabaseMetaData(BaseConnection connection, ConnectionInfo connectionInfo)
  {
    this.connection = connection;
    this.info = connectionInfo;
  }

  /**
   * Reads a number from the version properties, {@code base.properties} beside this class.
   *
   * @param key driverMajorVersion, driverMinorVersion or servicePackNumber
   * @param driver the driver asking
   * @return the number, or -1 if it cannot be read
   */
  public static int getVersionNumber(String key, Driver driver)
  {
    try
    {
      // A missing key gives the empty default, which parseInt rejects, so the result is -1, as it
      // is for a missing resource.
      return Integer.parseInt(getVersionProperty(key, ""));
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  private static String getVersionProperty(String key, String defaultValue) throws Exception
  {
    // Loads the file anew on each call, with no cache.
    return new ResourceProperties(BaseDatabaseMetaData.class, "base.properties").load().getProperty(key, defaultValue);
  }

  /**
   * @return major.minor.servicePack.build, with "??" for a build that cannot be read
   */
  public String getDriverVersion() throws SQLException
  {
    // A missing file or key leaves "??". With no file at all, the result is -1.-1.-1.??.
    String build = "??";
    try
    {
      build = getVersionProperty("buildid", build);
    }
    catch (Exception e)
    {
      // Use default
    }
    // Each of the three numbers is read by its own call, so one call loads the file four times. A
    // number that cannot be read shows as -1 without affecting the others.
    return getVersionNumber("driverMajorVersion", null) + "." + getVersionNumber("driverMinorVersion", null) + "."
        + getVersionNumber("servicePackNumber", null) + "." + build;
  }

  // result sets

  /**
   * Runs a request and returns its rows under the given columns; an empty result when the handler
   * does not serve the request type.
   */
  private ResultSet request(int requestType, ArgumentReader arguments, String[] names, int[] types) throws SQLException
  {
    // The descriptors are built once and serve two roles: the handler receives them, and the
    // returned result set reports them.
    ColumnDescriptors columns = describe(names, types);
    // The handler gets the request type, the argument slots, a ColumnSource of the same names and
    // types, and the descriptors.
    ExecutionOptions rows = info.executeRequest(requestType, arguments, new ColumnSource(names, types), columns);
    // A null from the handler becomes zero buffered rows, so the caller always gets a result set
    // rather than null.
    if (rows == null)
    {
      rows = new BufferedExecutionOptions(new BaseData[0][]);
    }
    // The result set has no statement behind it, only this connection.
    return new BaseResultSet(null, connection, rows, columns);
  }

  /**
   * Returns rows built here under the given columns.
   */
  private ResultSet local(BaseData[][] rows, String[] names, int[] types)
  {
    // The rows are already in memory, so nothing goes to the service.
    return new BaseResultSet(null, connection, new BufferedExecutionOptions(rows), describe(names, types));
  }

  private static ColumnDescriptors describe(String[] names, int[] types)
  {
    // Each column gets the same name and label and is marked nullable. No other ColumnInfo field
    // is set here, so the rest keep whatever the ColumnInfo constructor gives them.
    ColumnDescriptors columns = new ColumnDescriptors();
    for (int i = 0; i < names.length; i++)
    {
      ColumnInfo column = new ColumnInfo(types[i]);
      column.columnName = column.columnLabel = names[i];
      column.nullable = true;
      columns.add(column);
    }
    return columns;
  }

  private static int[] varchars(String[] names)
  {
    // One VARCHAR per name, for lists whose columns are all text.
    int[] types = new int[names.length];
    Arrays.fill(types, V);
    return types;
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
  {
    // Slots 1 to 3 hold the catalog, the schema pattern and the procedure pattern, in JDBC's
    // argument order.
    return request(ConnectionInfo.PROCEDURES, new ArgumentReader(catalog, schemaPattern, procedureNamePattern), PROCEDURES_COLUMNS, PROCEDURES_TYPES);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
  {
    // A fourth slot carries the column-name pattern.
    return request(ConnectionInfo.PROCEDURE_COLUMNS, new ArgumentReader(catalog, schemaPattern, procedureNamePattern, columnNamePattern), PROCEDURE_COLUMNS_COLUMNS, PROCEDURE_COLUMNS_TYPES);
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
  {
    // An empty types array asks for no table type, so it gets an empty result without a request. A
    // null array means every type and is passed on in slot 4.
    if (types != null && types.length == 0)
    {
      return local(new BaseData[0][], TABLES_COLUMNS, TABLES_TYPES); // asks for no type
    }
    return request(ConnectionInfo.TABLES, new ArgumentReader(catalog, schemaPattern, tableNamePattern, types), TABLES_COLUMNS, TABLES_TYPES);
  }

  public ResultSet getSchemas() throws SQLException
  {
    // This form sends no arguments, so the handler gets a null reader.
    return request(ConnectionInfo.SCHEMAS, null, SCHEMAS_COLUMNS, varchars(SCHEMAS_COLUMNS));
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    // This form sends the catalog and the schema pattern in slots 1 and 2.
    return request(ConnectionInfo.SCHEMAS, new ArgumentReader(catalog, schemaPattern), SCHEMAS_COLUMNS, varchars(SCHEMAS_COLUMNS));
  }

  public ResultSet getCatalogs() throws SQLException
  {
    // Catalog names come from the handler's list rather than from a request. Each name becomes a
    // one-column VARCHAR row, in list order, and an empty list gives an empty result.
    NameList names = info.getCatalogNames();
    BaseData[][] rows = new BaseData[names.size()][];
    for (int i = 0; i < rows.length; i++)
    {
      rows[i] = new BaseData[] { new DataValue(connection, V, names.get(i)) };
    }
    return local(rows, CATALOGS_COLUMNS, varchars(CATALOGS_COLUMNS));
  }

  public ResultSet getTableTypes() throws SQLException
  {
    // Sends no arguments, like getSchemas().
    return request(ConnectionInfo.TABLE_TYPES, null, TABLE_TYPES_COLUMNS, varchars(TABLE_TYPES_COLUMNS));
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    // Slots 1 to 4 follow JDBC's argument order: catalog, schema pattern, table pattern, column
    // pattern.
    return request(ConnectionInfo.COLUMNS, new ArgumentReader(catalog, schemaPattern, tableNamePattern, columnNamePattern), COLUMNS_COLUMNS, COLUMNS_TYPES);
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
  {
    // The privilege requests send the catalog, schema and table, plus the column pattern here, in
    // slots 1 to 4.
    return request(ConnectionInfo.COLUMN_PRIVILEGES, new ArgumentReader(catalog, schema, table, columnNamePattern), COLUMN_PRIVILEGES_COLUMNS, varchars(COLUMN_PRIVILEGES_COLUMNS));
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
  {
    return request(ConnectionInfo.TABLE_PRIVILEGES, new ArgumentReader(catalog, schemaPattern, tableNamePattern), TABLE_PRIVILEGES_COLUMNS, varchars(TABLE_PRIVILEGES_COLUMNS));
  }

  /**
   * The message builder reads the scope from slot 1, the names from slots 9 to 11 and the
   * nullable flag from slot 12.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
  {
    // The reader starts with one slot. set(9, ...) grows it to 9 slots and leaves slots 2 to 8
    // null, and each later set grows it by one, to 12 slots in the end.
    ArgumentReader arguments = new ArgumentReader(scope).set(9, catalog).set(10, schema).set(11, table).set(12, nullable);
    return request(ConnectionInfo.BEST_ROW_IDENTIFIER, arguments, ROW_IDENTIFIER_COLUMNS, ROW_IDENTIFIER_TYPES);
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
  {
    // Sends the table in slots 1 to 3, but answers under the row-identifier columns.
    return request(ConnectionInfo.VERSION_COLUMNS, new ArgumentReader(catalog, schema, table), ROW_IDENTIFIER_COLUMNS, ROW_IDENTIFIER_TYPES);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    // Catalog, schema and table go into slots 1 to 3.
    return request(ConnectionInfo.PRIMARY_KEYS, new ArgumentReader(catalog, schema, table), PRIMARY_KEYS_COLUMNS, PRIMARY_KEYS_TYPES);
  }

  /**
   * The foreign-key table goes into slots 5 to 7, where getCrossReference puts it too.
   */
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Slots 1 to 4 stay null.
    return request(ConnectionInfo.IMPORTED_KEYS, new ArgumentReader(null, null, null, null, catalog, schema, table), KEYS_COLUMNS, KEYS_TYPES);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Here the table goes into slots 1 to 3, where getCrossReference puts the parent table.
    return request(ConnectionInfo.EXPORTED_KEYS, new ArgumentReader(catalog, schema, table), KEYS_COLUMNS, KEYS_TYPES);
  }

  /**
   * The parent table goes into slots 1 to 3 and the foreign table into slots 5 to 7.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
  {
    // Slot 4 stays null, as in getImportedKeys.
    ArgumentReader arguments = new ArgumentReader(parentCatalog, parentSchema, parentTable, null, foreignCatalog, foreignSchema, foreignTable);
    return request(ConnectionInfo.CROSS_REFERENCE, arguments, KEYS_COLUMNS, KEYS_TYPES);
  }

  /**
   * Built from the type information the connection read at login.
   */
  public ResultSet getTypeInfo() throws SQLException
  {
    // The ColumnSource passed in carries the JDBC column list, and the rows are then rebuilt here
    // from each TypeInfo in the table's order.
    TypeInfoTable table = info.getTypeInfo(new ColumnSource(TYPE_INFO_COLUMNS, TYPE_INFO_TYPES));
    BaseData[][] rows = new BaseData[table.size()][];
    for (int i = 0; i < rows.length; i++)
    {
      TypeInfo t = table.get(i);
      // Values are listed in TYPE_INFO_COLUMNS order. SQL_DATA_TYPE and SQL_DATETIME_SUB are
      // always null, and a null dataType stays null instead of being unboxed.
      Object[] values = { t.typeName, t.dataType == null ? null : t.dataType.intValue(), t.precision, t.literalPrefix, t.literalSuffix, t.createParams, t.nullable, t.caseSensitive,
          t.searchable, t.unsignedAttribute, t.fixedPrecScale, t.autoIncrement, t.localTypeName, t.minimumScale, t.maximumScale, null, null, t.numPrecRadix };
      rows[i] = new BaseData[values.length];
      for (int j = 0; j < values.length; j++)
      {
        // Each value is typed by its column; for example, position 1 (DATA_TYPE) becomes INTEGER
        // and position 7 (CASE_SENSITIVE) becomes BOOLEAN.
        rows[i][j] = new DataValue(connection, TYPE_INFO_TYPES[j], values[j]);
      }
    }
    return local(rows, TYPE_INFO_COLUMNS, TYPE_INFO_TYPES);
  }

  /**
   * The unique flag goes into slot 4 and the approximate flag into slot 14.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
  {
    // The reader starts with four slots, and set(14, ...) grows it to 14, so slots 5 to 13 are
    // null.
    ArgumentReader arguments = new ArgumentReader(catalog, schema, table, unique).set(14, approximate);
    return request(ConnectionInfo.INDEX_INFO, arguments, INDEX_INFO_COLUMNS, INDEX_INFO_TYPES);
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
  {
    // As in getTables, an empty type list gives an empty result without a request, while null
    // passes through in slot 4.
    if (types != null && types.length == 0)
    {
      return local(new BaseData[0][], UDTS_COLUMNS, UDTS_TYPES); // asks for no type
    }
    return request(ConnectionInfo.UDTS, new ArgumentReader(catalog, schemaPattern, typeNamePattern, types), UDTS_COLUMNS, UDTS_TYPES);
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
  {
    // Super types and super tables send catalog, schema pattern and name pattern in slots 1 to 3.
    return request(ConnectionInfo.SUPER_TYPES, new ArgumentReader(catalog, schemaPattern, typeNamePattern), SUPER_TYPES_COLUMNS, varchars(SUPER_TYPES_COLUMNS));
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
  {
    return request(ConnectionInfo.SUPER_TABLES, new ArgumentReader(catalog, schemaPattern, tableNamePattern), SUPER_TABLES_COLUMNS, varchars(SUPER_TABLES_COLUMNS));
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
  {
    // A fourth slot carries the attribute-name pattern.
    return request(ConnectionInfo.ATTRIBUTES, new ArgumentReader(catalog, schemaPattern, typeNamePattern, attributeNamePattern), ATTRIBUTES_COLUMNS, ATTRIBUTES_TYPES);
  }

  public ResultSet getClientInfoProperties() throws SQLException
  {
    // Always empty; the service is never asked.
    return local(new BaseData[0][], CLIENT_INFO_COLUMNS, CLIENT_INFO_TYPES);
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
  {
    // Functions follow the same slot order as getProcedures, and function columns the same order
    // as getProcedureColumns.
    return request(ConnectionInfo.FUNCTIONS, new ArgumentReader(catalog, schemaPattern, functionNamePattern), FUNCTIONS_COLUMNS, FUNCTIONS_TYPES);
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
  {
    return request(ConnectionInfo.FUNCTION_COLUMNS, new ArgumentReader(catalog, schemaPattern, functionNamePattern, columnNamePattern), FUNCTION_COLUMNS_COLUMNS, FUNCTION_COLUMNS_TYPES);
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    // Slots 1 to 4 follow JDBC's argument order.
    return request(ConnectionInfo.PSEUDO_COLUMNS, new ArgumentReader(catalog, schemaPattern, tableNamePattern, columnNamePattern), PSEUDO_COLUMNS_COLUMNS, PSEUDO_COLUMNS_TYPES);
  }

  // the connection and the product

  public Connection getConnection() throws SQLException { return connection; }

  /**
   * Built from the server name, port and database name the connection was opened with.
   */
  public String getURL() throws SQLException
  {
    // Missing properties are left out of the URL. With only serverName set, the URL is the prefix,
    // the lowercased brand and :// followed by the server name.
    ConnectionProperties props = connection.implConnection.connectProperties;
    String host = props.getValue("serverName");
    String port = props.getValue("portNumber");
    String database = props.getValue("databaseName");
    // Locale.ROOT keeps the lowercasing the same under every default locale.
    return "jdbc:ellefen:" + connection.brandName.toLowerCase(Locale.ROOT) + "://" + (host == null ? "" : host) + (port == null ? "" : ":" + port)
        + (database == null ? "" : ";databaseName=" + database);
  }

  /**
   * The user, product version, database versions and default isolation come from the handler. The
   * driver name comes from the connection's brand name, and the product name from the
   * implementation connection.
   */
  public String getUserName() throws SQLException { return info.userName; }
  public String getDatabaseProductName() throws SQLException { return connection.implConnection.getProductName(); }
  public String getDatabaseProductVersion() throws SQLException { return info.databaseProductVersion; }
  public String getDriverName() throws SQLException { return connection.brandName; }
  /**
   * Read from base.properties on each call, and -1 when the number cannot be read.
   */
  public int getDriverMajorVersion() { return getVersionNumber("driverMajorVersion", null); }
  public int getDriverMinorVersion() { return getVersionNumber("driverMinorVersion", null); }
  public int getDatabaseMajorVersion() throws SQLException { return info.databaseMajorVersion; }
  public int getDatabaseMinorVersion() throws SQLException { return info.databaseMinorVersion; }
  /**
   * Fixed at JDBC 4.2.
   */
  public int getJDBCMajorVersion() throws SQLException { return 4; }
  public int getJDBCMinorVersion() throws SQLException { return 2; }
  /**
   * Reports SQLSTATE codes as the SQL standard type.
   */
  public int getSQLStateType() throws SQLException { return sqlStateSQL; }
  public int getDefaultTransactionIsolation() throws SQLException { return info.defaultTransactionIsolation; }
  /**
   * Fixed, so supportsResultSetHoldability accepts only this value.
   */
  public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  /**
   * ROWID is reported as unsupported.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

  // string answers

  public String getIdentifierQuoteString() throws SQLException { return info.identifierQuoteString; }
  /**
   * Returned as the handler holds them, null included.
   */
  public String getSQLKeywords() throws SQLException { return info.sqlKeywords; }
  public String getNumericFunctions() throws SQLException { return info.numericFunctions; }
  public String getStringFunctions() throws SQLException { return info.stringFunctions; }
  public String getSystemFunctions() throws SQLException { return info.systemFunctions; }
  public String getTimeDateFunctions() throws SQLException { return info.timeDateFunctions; }
  public String getSearchStringEscape() throws SQLException { return info.searchStringEscape; }
  public String getExtraNameCharacters() throws SQLException { return info.extraNameCharacters; }
  public String getSchemaTerm() throws SQLException { return info.schemaTerm; }
  public String getProcedureTerm() throws SQLException { return info.procedureTerm; }
  public String getCatalogTerm() throws SQLException { return info.catalogTerm; }
  public String getCatalogSeparator() throws SQLException { return info.catalogSeparator; }

  // limits, in the order of java.sql.DatabaseMetaData

  public int getMaxBinaryLiteralLength() throws SQLException { return info.maxBinaryLiteralLength; }
  /**
   * Returned as the handler holds them; in JDBC, 0 reads as no limit or unknown.
   */
  public int getMaxCharLiteralLength() throws SQLException { return info.maxCharLiteralLength; }
  public int getMaxColumnNameLength() throws SQLException { return info.maxColumnNameLength; }
  public int getMaxColumnsInGroupBy() throws SQLException { return info.maxColumnsInGroupBy; }
  public int getMaxColumnsInIndex() throws SQLException { return info.maxColumnsInIndex; }
  public int getMaxColumnsInOrderBy() throws SQLException { return info.maxColumnsInOrderBy; }
  public int getMaxColumnsInSelect() throws SQLException { return info.maxColumnsInSelect; }
  public int getMaxColumnsInTable() throws SQLException { return info.maxColumnsInTable; }
  public int getMaxConnections() throws SQLException { return info.maxConnections; }
  public int getMaxCursorNameLength() throws SQLException { return info.maxCursorNameLength; }
  public int getMaxIndexLength() throws SQLException { return info.maxIndexLength; }
  public int getMaxSchemaNameLength() throws SQLException { return info.maxSchemaNameLength; }
  public int getMaxProcedureNameLength() throws SQLException { return info.maxProcedureNameLength; }
  public int getMaxCatalogNameLength() throws SQLException { return info.maxCatalogNameLength; }
  public int getMaxRowSize() throws SQLException { return info.maxRowSize; }
  public int getMaxStatementLength() throws SQLException { return info.maxStatementLength; }
  public int getMaxStatements() throws SQLException { return info.maxStatements; }
  public int getMaxTableNameLength() throws SQLException { return info.maxTableNameLength; }
  public int getMaxTablesInSelect() throws SQLException { return info.maxTablesInSelect; }
  public int getMaxUserNameLength() throws SQLException { return info.maxUserNameLength; }

  // boolean answers

  public boolean allProceduresAreCallable() throws SQLException { return info.allProceduresAreCallable; }
  /**
   * Each flag is read from the handler on every call and not cached here.
   */
  public boolean allTablesAreSelectable() throws SQLException { return info.allTablesAreSelectable; }
  public boolean isReadOnly() throws SQLException { return info.readOnly; }
  public boolean nullsAreSortedHigh() throws SQLException { return info.nullsAreSortedHigh; }
  public boolean nullsAreSortedLow() throws SQLException { return info.nullsAreSortedLow; }
  public boolean nullsAreSortedAtStart() throws SQLException { return info.nullsAreSortedAtStart; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return info.nullsAreSortedAtEnd; }
  public boolean usesLocalFiles() throws SQLException { return info.usesLocalFiles; }
  public boolean usesLocalFilePerTable() throws SQLException { return info.usesLocalFilePerTable; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return info.supportsMixedCaseIdentifiers; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return info.storesUpperCaseIdentifiers; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return info.storesLowerCaseIdentifiers; }
  public boolean storesMixedCaseIdentifiers() throws SQLException { return info.storesMixedCaseIdentifiers; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return info.supportsMixedCaseQuotedIdentifiers; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return info.storesUpperCaseQuotedIdentifiers; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return info.storesLowerCaseQuotedIdentifiers; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return info.storesMixedCaseQuotedIdentifiers; }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return info.supportsAlterTableWithAddColumn; }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return info.supportsAlterTableWithDropColumn; }
  public boolean supportsColumnAliasing() throws SQLException { return info.supportsColumnAliasing; }
  public boolean nullPlusNonNullIsNull() throws SQLException { return info.nullPlusNonNullIsNull; }
  public boolean supportsConvert() throws SQLException { return info.supportsConvert; }
  /**
   * The two type codes are not consulted, so every pair gets the handler's single flag.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException { return info.allowExtendedConversions; }
  public boolean supportsTableCorrelationNames() throws SQLException { return info.supportsTableCorrelationNames; }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return info.supportsDifferentTableCorrelationNames; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return info.supportsExpressionsInOrderBy; }
  public boolean supportsOrderByUnrelated() throws SQLException { return info.supportsOrderByUnrelated; }
  public boolean supportsGroupBy() throws SQLException { return info.supportsGroupBy; }
  public boolean supportsGroupByUnrelated() throws SQLException { return info.supportsGroupByUnrelated; }
  public boolean supportsGroupByBeyondSelect() throws SQLException { return info.supportsGroupByBeyondSelect; }
  public boolean supportsLikeEscapeClause() throws SQLException { return info.supportsLikeEscapeClause; }
  public boolean supportsMultipleResultSets() throws SQLException { return info.supportsMultipleResultSets; }
  public boolean supportsMultipleTransactions() throws SQLException { return info.supportsMultipleTransactions; }
  public boolean supportsNonNullableColumns() throws SQLException { return info.supportsNonNullableColumns; }
  public boolean supportsMinimumSQLGrammar() throws SQLException { return info.supportsMinimumSQLGrammar; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return info.supportsCoreSQLGrammar; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return info.supportsExtendedSQLGrammar; }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return info.supportsANSI92EntryLevelSQL; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return info.supportsANSI92IntermediateSQL; }
  public boolean supportsANSI92FullSQL() throws SQLException { return info.supportsANSI92FullSQL; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return info.supportsIntegrityEnhancementFacility; }
  public boolean supportsOuterJoins() throws SQLException { return info.supportsOuterJoins; }
  public boolean supportsFullOuterJoins() throws SQLException { return info.supportsFullOuterJoins; }
  public boolean supportsLimitedOuterJoins() throws SQLException { return info.supportsLimitedOuterJoins; }
  public boolean isCatalogAtStart() throws SQLException { return info.isCatalogAtStart; }
  public boolean supportsSchemasInDataManipulation() throws SQLException { return info.supportsSchemasInDataManipulation; }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return info.supportsSchemasInProcedureCalls; }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return info.supportsSchemasInTableDefinitions; }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return info.supportsSchemasInIndexDefinitions; }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return info.supportsSchemasInPrivilegeDefinitions; }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return info.supportsCatalogsInDataManipulation; }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return info.supportsCatalogsInProcedureCalls; }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return info.supportsCatalogsInTableDefinitions; }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return info.supportsCatalogsInIndexDefinitions; }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return info.supportsCatalogsInPrivilegeDefinitions; }
  public boolean supportsPositionedDelete() throws SQLException { return info.supportsPositionedDelete; }
  public boolean supportsPositionedUpdate() throws SQLException { return info.supportsPositionedUpdate; }
  public boolean supportsSelectForUpdate() throws SQLException { return info.supportsSelectForUpdate; }
  public boolean supportsStoredProcedures() throws SQLException { return info.supportsStoredProcedures; }
  public boolean supportsSubqueriesInComparisons() throws SQLException { return info.supportsSubqueriesInComparisons; }
  public boolean supportsSubqueriesInExists() throws SQLException { return info.supportsSubqueriesInExists; }
  public boolean supportsSubqueriesInIns() throws SQLException { return info.supportsSubqueriesInIns; }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return info.supportsSubqueriesInQuantifieds; }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return info.supportsCorrelatedSubqueries; }
  public boolean supportsUnion() throws SQLException { return info.supportsUnion; }
  public boolean supportsUnionAll() throws SQLException { return info.supportsUnionAll; }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return info.supportsOpenCursorsAcrossCommit; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return info.supportsOpenCursorsAcrossRollback; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return info.supportsOpenStatementsAcrossCommit; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return info.supportsOpenStatementsAcrossRollback; }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return info.doesMaxRowSizeIncludeBlobs; }
  public boolean supportsTransactions() throws SQLException { return info.supportsTransactions; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return info.supportsDataDefinitionAndDataManipulationTransactions; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return info.supportsDataManipulationTransactionsOnly; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return info.dataDefinitionCausesTransactionCommit; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return info.dataDefinitionIgnoredInTransactions; }
  public boolean supportsBatchUpdates() throws SQLException { return info.supportsBatchUpdates; }
  public boolean supportsSavepoints() throws SQLException { return info.supportsSavepoints; }
  public boolean supportsNamedParameters() throws SQLException { return info.supportsNamedParameters; }
  public boolean supportsMultipleOpenResults() throws SQLException { return info.supportsMultipleOpenResults; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return info.supportsGetGeneratedKeys; }
  public boolean generatedKeyAlwaysReturned() throws SQLException { return info.generatedKeyAlwaysReturned; }
  public boolean locatorsUpdateCopy() throws SQLException { return info.locatorsUpdateCopy; }
  public boolean supportsStatementPooling() throws SQLException { return info.supportsStatementPooling; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return info.autoCommitFailureClosesAllResultSets; }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return info.supportsStoredFunctionsUsingCallSyntax; }

  /**
   * The default level, and any other level when the handler allows it.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException
  {
    // For example, with a default of 2 (READ_COMMITTED) and no other levels allowed, only 2 gives
    // true.
    return level == info.defaultTransactionIsolation || info.supportsOtherIsolationLevels;
  }

  public boolean supportsResultSetType(int type) throws SQLException
  {
    // TYPE_SCROLL_SENSITIVE and any code other than the two named ones are answered by the
    // scroll-sensitive flag.
    switch (type)
    {
    case ResultSet.TYPE_FORWARD_ONLY:
      return info.supportsForwardOnly;
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
      return info.supportsScrollInsensitive;
    default:
      return info.supportsScrollSensitive;
    }
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
  {
    // The type must be supported first. Any concurrency other than CONCUR_READ_ONLY is treated as
    // updatable.
    return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY ? info.supportsReadOnlyConcurrency : info.supportsUpdatableConcurrency);
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException
  {
    // True only for CLOSE_CURSORS_AT_COMMIT.
    return holdability == getResultSetHoldability();
  }

  /**
   * None of these nine answers consults its type argument; each returns the handler's single flag.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException { return info.ownUpdatesAreVisible; }
  public boolean ownDeletesAreVisible(int type) throws SQLException { return info.ownDeletesAreVisible; }
  public boolean ownInsertsAreVisible(int type) throws SQLException { return info.ownInsertsAreVisible; }
  public boolean othersUpdatesAreVisible(int type) throws SQLException { return info.othersUpdatesAreVisible; }
  public boolean othersDeletesAreVisible(int type) throws SQLException { return info.othersDeletesAreVisible; }
  public boolean othersInsertsAreVisible(int type) throws SQLException { return info.othersInsertsAreVisible; }
  public boolean updatesAreDetected(int type) throws SQLException { return info.updatesAreDetected; }
  public boolean deletesAreDetected(int type) throws SQLException { return info.deletesAreDetected; }
  public boolean insertsAreDetected(int type) throws SQLException { return info.insertsAreDetected; }

  // java.sql.Wrapper

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
    {
      return iface.cast(this);
    }
    // Message 6008 with SQLState HYC00 for any interface this object does not implement.
    throw connection.exceptions.createException(6008, "HYC00");
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
