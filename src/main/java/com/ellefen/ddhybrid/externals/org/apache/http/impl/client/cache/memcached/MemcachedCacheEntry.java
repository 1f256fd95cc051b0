/*
 * Declares a cache entry that pairs a storage key with an HttpCacheEntry and can be turned into a
 * byte array or refilled from one through set.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.client.cache.memcached;

import com.ellefen.ddhybrid.externals.org.apache.http.client.cache.HttpCacheEntry;

public abstract interface MemcachedCacheEntry
{
  public abstract String getStorageKey();
  
  public abstract HttpCacheEntry getHttpCacheEntry();
  
  public abstract void set(byte[] paramArrayOfByte);
  
  public abstract byte[] toByteArray();
}
