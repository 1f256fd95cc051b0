/*
 * Creates an HttpMessageParser bound to a SessionInputBuffer and MessageConstraints, which is how
 * parse can get its input without taking arguments.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.io;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpMessage;
import com.ellefen.ddhybrid.externals.org.apache.http.config.MessageConstraints;

public abstract interface HttpMessageParserFactory<T extends HttpMessage>
{
  public abstract HttpMessageParser<T> create(SessionInputBuffer paramSessionInputBuffer, MessageConstraints paramMessageConstraints);
}
