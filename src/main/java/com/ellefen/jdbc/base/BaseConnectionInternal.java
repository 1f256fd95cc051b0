package com.ellefen.jdbc.base;

import com.ellefen.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
  This interface provides access to certain methods not exposed by Connection
  that are used internally by the driver.
 */

public interface BaseConnectionInternal
{
    static final String footprint = "$Revision: #1 $";

    /**
     * These methods let driver code reach internals that the Connection interface does not expose.
     */
    public Connection getConnection() throws SQLException;
    public DDBulkLoad getBulkLoad () throws SQLException;
    public int[] getIntArray () throws SQLException;
    public void setName(String name) throws SQLException;
}
