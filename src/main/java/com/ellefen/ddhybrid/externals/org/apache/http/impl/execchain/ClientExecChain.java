/*
 * One-method contract for executing a wrapped request along a given HttpRoute, using an
 * HttpClientContext and an HttpExecutionAware handle, and returning a CloseableHttpResponse. An
 * implementation can fail with IOException or HttpException, and the response it returns can be
 * closed by the caller.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.execchain;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpException;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.HttpExecutionAware;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.HttpRequestWrapper;
import com.ellefen.ddhybrid.externals.org.apache.http.client.protocol.HttpClientContext;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.routing.HttpRoute;

import java.io.IOException;

public abstract interface ClientExecChain
{
  public abstract CloseableHttpResponse execute(HttpRoute paramHttpRoute, HttpRequestWrapper paramHttpRequestWrapper, HttpClientContext paramHttpClientContext, HttpExecutionAware paramHttpExecutionAware)
    throws IOException, HttpException;
}
