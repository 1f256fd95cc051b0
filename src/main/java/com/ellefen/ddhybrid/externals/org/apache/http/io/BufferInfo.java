/*
 * Reports a buffer's length, capacity and available amount, each as an int.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

public abstract interface BufferInfo
{
  public abstract int length();
  
  public abstract int capacity();
  
  public abstract int available();
}
