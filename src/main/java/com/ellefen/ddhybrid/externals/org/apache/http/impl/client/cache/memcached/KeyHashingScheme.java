/*
 * Contract for turning a string key into another string through one hash method.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.client.cache.memcached;

public abstract interface KeyHashingScheme
{
  public abstract String hash(String paramString);
}
