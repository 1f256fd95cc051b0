/*
 * Deprecated single-method interface that reports an end-of-stream state as a boolean.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

@Deprecated
public abstract interface EofSensor
{
  public abstract boolean isEof();
}
