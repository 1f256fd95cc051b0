/*
 * IllegalStateException subtype that declares no constructor, so instances come from the implicit
 * no-argument one and carry no message or cause.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.conn;

import com.ellefen.ddhybrid.externals.org.apache.http.annotation.Immutable;

@Immutable
public class ConnectionShutdownException
  extends IllegalStateException
{
  private static final long serialVersionUID = 5868657401162844497L;
}
