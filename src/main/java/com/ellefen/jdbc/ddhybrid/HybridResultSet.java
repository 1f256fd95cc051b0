package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.ExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.BaseData;

import java.sql.SQLException;

/**
 * Results of a hybrid request, read through a {@link StatementExecutor}.
 */
public class HybridResultSet extends ExecutionOptions
{
  final DDHybridImplConnection connection;
  StatementExecutor cursor;

  HybridResultSet(DDHybridImplConnection conn)
  {
    connection = conn;
  }

  // ExecutionOptions

  /** {@inheritDoc} */
  @Override
  public BaseData getValue(int column, int row) throws SQLException
  {
    // The column and row are passed straight to the cursor, so they follow the cursor's numbering.
    return cursor.getField(column, row).state;
  }

  /** {@inheritDoc} */
  @Override
  public int getCursorType()
  {
    // This returns the fixed value 2 for every result, no matter which request produced it.
    return 2;
  }

  /** {@inheritDoc} */
  @Override
  public boolean move(int movement) throws SQLException
  {
    // The movement value is ignored, so every call moves forward by exactly one row.
    return cursor.nextRow();
  }

  /** {@inheritDoc} */
  @Override
  public void close() throws SQLException
  {
    // The cursor is assigned after construction, so it can still be null when close is called.
    if (cursor != null)
    {
      cursor.close();
    }
    super.close();
  }
}
