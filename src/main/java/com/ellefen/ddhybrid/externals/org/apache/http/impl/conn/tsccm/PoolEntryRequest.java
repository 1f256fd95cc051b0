/*
 * Deprecated request contract: getPoolEntry takes a timeout with its unit and may throw
 * InterruptedException or ConnectionPoolTimeoutException, while abortRequest takes no arguments.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.conn.tsccm;

import com.ellefen.ddhybrid.externals.org.apache.http.conn.ConnectionPoolTimeoutException;

import java.util.concurrent.TimeUnit;

@Deprecated
public abstract interface PoolEntryRequest
{
  public abstract BasicPoolEntry getPoolEntry(long paramLong, TimeUnit paramTimeUnit)
    throws InterruptedException, ConnectionPoolTimeoutException;
  
  public abstract void abortRequest();
}
