/*
 * Unchecked exception whose single constructor only hands its cause to RuntimeException, adding no
 * message of its own.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.client.cache.memcached;

public class MemcachedSerializationException
  extends RuntimeException
{
  private static final long serialVersionUID = 2201652990656412236L;
  
  public MemcachedSerializationException(Throwable cause)
  {
    super(cause);
  }
}
