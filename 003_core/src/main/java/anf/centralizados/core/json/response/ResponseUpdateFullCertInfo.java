/*
 * Response whose certs list holds Tuple3 entries of two Strings and an X509Certificate array, with
 * no result field.
 */
package anf.centralizados.core.json.response;

import com.renmetia.centralizados.enums.Tuple3;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ResponseUpdateFullCertInfo extends Response {

    List<Tuple3<String, String, X509Certificate[]>> getCerts();
    void setCerts(List<Tuple3<String, String, X509Certificate[]>> certs);
}
