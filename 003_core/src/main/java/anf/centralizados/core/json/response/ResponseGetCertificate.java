/*
 * Response whose result is a single X509Certificate.
 */
package anf.centralizados.core.json.response;

import java.security.cert.X509Certificate;

public interface ResponseGetCertificate extends Response {

    X509Certificate getResult();
    void setResult(X509Certificate result);
}
