package com.ellefen.jdbc.ddhybrid;

/**
 * The columns that the JDBC specification gives a DatabaseMetaData result set, in order.
 */
public class ColumnSource
{
  public String[] names;
  public int[] sqlTypes;

  /**
   * @param names column names
   * @param sqlTypes java.sql.Types code of each column
   */
  public ColumnSource(String[] names, int[] sqlTypes)
  {
    this.names = names;
    this.sqlTypes = sqlTypes;
  }

  /**
   * Drops the column lists once the request is sent.
   */
  public void release()
  {
    // Only these references are dropped; the arrays stay as their owners left them.
    names = null;
    sqlTypes = null;
  }
}
