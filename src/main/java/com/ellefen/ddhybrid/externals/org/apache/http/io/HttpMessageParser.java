/*
 * Generic parser contract: parse takes no arguments, so its input must come from the
 * implementation, and it returns one message of type T.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpException;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpMessage;

import java.io.IOException;

public abstract interface HttpMessageParser<T extends HttpMessage>
{
  public abstract T parse()
    throws IOException, HttpException;
}
