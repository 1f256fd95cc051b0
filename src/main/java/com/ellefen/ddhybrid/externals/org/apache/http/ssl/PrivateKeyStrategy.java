/*
 * Chooses one alias string from a map of strings to PrivateKeyDetails, given the socket in use.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.ssl;

import java.net.Socket;
import java.util.Map;

public abstract interface PrivateKeyStrategy
{
  public abstract String chooseAlias(Map<String, PrivateKeyDetails> paramMap, Socket paramSocket);
}
