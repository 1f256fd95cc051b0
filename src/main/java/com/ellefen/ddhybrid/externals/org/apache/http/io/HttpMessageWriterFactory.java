/*
 * Builds an HttpMessageWriter from a SessionOutputBuffer and, unlike the parser factory, takes no
 * message constraints.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpMessage;

public abstract interface HttpMessageWriterFactory<T extends HttpMessage>
{
  public abstract HttpMessageWriter<T> create(SessionOutputBuffer paramSessionOutputBuffer);
}
