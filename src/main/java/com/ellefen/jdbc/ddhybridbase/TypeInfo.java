package com.ellefen.jdbc.ddhybridbase;

/**
 * One row of the server's type information, with the columns of
 * {@link java.sql.DatabaseMetaData#getTypeInfo()}. A null field is SQL NULL.
 */
public class TypeInfo
{
  public String typeName;
  public Short dataType;
  public Integer precision;
  public String literalPrefix;
  public String literalSuffix;
  public String createParams;
  /**
   * Per getTypeInfo, one of the DatabaseMetaData typeNoNulls, typeNullable or typeNullableUnknown
   * codes.
   */
  public Short nullable;
  public Boolean caseSensitive;
  public Short searchable;
  public Boolean unsignedAttribute;
  public Boolean fixedPrecScale;
  public Boolean autoIncrement;
  public String localTypeName;
  public Short minimumScale;
  public Short maximumScale;
  public Integer numPrecRadix;

  /** position of this row in its {@link TypeInfoTable}, from 0 */
  public int typeIndex;
}
