/*
 * Returns whether an X509 certificate chain, passed with a string, is trusted, or throws
 * CertificateException.
 */
package com.ellefen.ddhybrid.externals.org.apache.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract interface TrustStrategy
{
  public abstract boolean isTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
    throws CertificateException;
}
