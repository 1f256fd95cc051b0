/*
 * Callback that receives one PoolEntry for each call to process.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.pool;

public abstract interface PoolEntryCallback<T, C>
{
  public abstract void process(PoolEntry<T, C> paramPoolEntry);
}
