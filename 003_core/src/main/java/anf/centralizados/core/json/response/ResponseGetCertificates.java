/*
 * Response whose result is a LinkedList of X509Certificate objects; the concrete list type is part
 * of the contract.
 */
package anf.centralizados.core.json.response;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

public interface ResponseGetCertificates extends Response {

    LinkedList<X509Certificate> getResult();
    void setResult(LinkedList<X509Certificate> result);

}
