package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.ErrorMessages;

/**
 * Reads a REAL column: the reply carries it as a double, and the value is the float it holds.
 */
public class RealSection extends FloatSection {
  RealSection(BaseConnection connection) {
    super(connection);
  }

  @Override
  public Object getObject(ErrorMessages messages) {
    // The double is narrowed to float so getObject returns a Float, the class reported for REAL
    // columns.
    return isNull ? null : (Float) (float) value;
  }
}
