/*
 * Chooses an HttpRequestHandler from the whole HttpRequest, unlike the string-keyed resolver.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.protocol;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpRequest;

public abstract interface HttpRequestHandlerMapper
{
  public abstract HttpRequestHandler lookup(HttpRequest paramHttpRequest);
}
