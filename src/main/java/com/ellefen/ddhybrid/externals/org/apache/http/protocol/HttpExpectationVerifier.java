/*
 * Checks a request against a response and context; verify returns nothing, so it can signal a
 * rejection only by throwing HttpException.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.protocol;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpException;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpRequest;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpResponse;

public abstract interface HttpExpectationVerifier
{
  public abstract void verify(HttpRequest paramHttpRequest, HttpResponse paramHttpResponse, HttpContext paramHttpContext)
    throws HttpException;
}
