/*
 * Deprecated lookup of an HttpRequestHandler by a single string key.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.protocol;

@Deprecated
public abstract interface HttpRequestHandlerResolver
{
  public abstract HttpRequestHandler lookup(String paramString);
}
