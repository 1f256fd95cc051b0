/*
 * Handles a request by filling in the supplied response instead of returning one; handle may throw
 * HttpException or IOException.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.protocol;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpException;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpRequest;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpResponse;

import java.io.IOException;

public abstract interface HttpRequestHandler
{
  public abstract void handle(HttpRequest paramHttpRequest, HttpResponse paramHttpResponse, HttpContext paramHttpContext)
    throws HttpException, IOException;
}
