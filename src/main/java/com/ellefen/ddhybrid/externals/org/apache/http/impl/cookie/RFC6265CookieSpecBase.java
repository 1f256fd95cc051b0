/*
 * Package-private subclass that hands its attribute handlers straight to RFC6265CookieSpec and
 * adds no behaviour of its own.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.impl.cookie;

import com.ellefen.ddhybrid.externals.org.apache.http.cookie.CommonCookieAttributeHandler;

class RFC6265CookieSpecBase
  extends RFC6265CookieSpec
{
  RFC6265CookieSpecBase(CommonCookieAttributeHandler... paramVarArgs)
  {
    super(paramVarArgs);
  }
}
