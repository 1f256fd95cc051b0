/*
 * Writes one message of type T; write takes no output argument, so the destination is fixed when
 * the writer is built.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpException;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpMessage;

import java.io.IOException;

public abstract interface HttpMessageWriter<T extends HttpMessage>
{
  public abstract void write(T paramT)
    throws IOException, HttpException;
}
