/*
 * Combines the request and response interceptor interfaces into one type and declares no members
 * of its own.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.protocol;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpRequestInterceptor;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpResponseInterceptor;

public abstract interface HttpProcessor
  extends HttpRequestInterceptor, HttpResponseInterceptor
{}
