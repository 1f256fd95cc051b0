/*
 * Unchecked exception whose single constructor only hands its cause to RuntimeException, adding no
 * message of its own.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.client.cache.memcached;

public class MemcachedKeyHashingException
  extends RuntimeException
{
  private static final long serialVersionUID = -7553380015989141114L;
  
  public MemcachedKeyHashingException(Throwable cause)
  {
    super(cause);
  }
}
