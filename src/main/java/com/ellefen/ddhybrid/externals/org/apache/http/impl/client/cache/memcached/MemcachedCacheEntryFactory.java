/*
 * Factory contract that yields a cache entry either empty, to be filled later through set, or
 * built from a key and an HttpCacheEntry.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.client.cache.memcached;

import com.ellefen.ddhybrid.externals.org.apache.http.client.cache.HttpCacheEntry;

public abstract interface MemcachedCacheEntryFactory
{
  public abstract MemcachedCacheEntry getUnsetCacheEntry();
  
  public abstract MemcachedCacheEntry getMemcachedCacheEntry(String paramString, HttpCacheEntry paramHttpCacheEntry);
}
