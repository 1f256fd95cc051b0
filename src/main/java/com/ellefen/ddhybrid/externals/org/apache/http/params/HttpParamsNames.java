/*
 * Deprecated interface that returns the set of parameter names as strings.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.params;

import java.util.Set;

@Deprecated
public abstract interface HttpParamsNames
{
  public abstract Set<String> getNames();
}
