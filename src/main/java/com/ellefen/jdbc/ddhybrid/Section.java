package com.ellefen.jdbc.ddhybrid;

import java.sql.SQLException;

/**
 * Reads one value section of a reply into a value holder.
 */
public interface Section {

  /**
   * Type codes passed to the value holders.
   */
  static final int TYPE_CODE_51 = 51;
  static final int TYPE_SHORT = 52;
  static final int TYPE_INT = 53;
  static final int TYPE_CODE_54 = 54;
  static final int TYPE_BOOLEAN = 55;
  static final int TYPE_FLOAT = 56;
  static final int TYPE_CODE_57 = 57;
  static final int TYPE_LONG = 58;
  static final int TYPE_BYTE = 59;
  static final int TYPE_STREAM = 60;

  static final int TYPE_CODE_61 = 61;
  /**
   * Second code range. Date, decimal and cursor sections use 153, 155 and 156.
   */
  static final int TYPE_CODE_151 = 151;
  static final int TYPE_CODE_152 = 152;
  static final int TYPE_DATE = 153;
  static final int TYPE_CODE_154 = 154;
  static final int TYPE_DECIMAL = 155;
  static final int TYPE_CURSOR = 156;

  /**
   * Reads the value from the statement's reply.
   * @throws SQLException if the reply holds an error or cannot be read.
   */
  void execute(StatementExecutor stmt)
    throws SQLException;

  /**
   * Reads the value from the statement's reply where possible.
   * @return false if the reply holds an error still to be read, true otherwise.
   * @throws SQLException if the reply cannot be read.
   */
  boolean tryExecute(StatementExecutor stmt)
    throws SQLException;
}
