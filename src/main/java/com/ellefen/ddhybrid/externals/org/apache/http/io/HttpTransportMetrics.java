/*
 * Exposes a long count of bytes transferred, with a reset method alongside it.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

public abstract interface HttpTransportMetrics
{
  public abstract long getBytesTransferred();
  
  public abstract void reset();
}
