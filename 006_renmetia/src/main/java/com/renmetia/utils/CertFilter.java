/*
 * Declares a single-method test that accepts or rejects an X509 certificate.
 */
package com.renmetia.utils;

import java.security.cert.X509Certificate;

public interface CertFilter {

	boolean accept(X509Certificate cert);

}
