/*
 * Builds a value of type C from one of type T, and creation may throw IOException.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.pool;

import java.io.IOException;

public abstract interface ConnFactory<T, C>
{
  public abstract C create(T paramT)
    throws IOException;
}
