/*
 * Public-field request carrying login data, pin, puk, an alias and an array of X509Certificate
 * objects.
 */
package anf.centralizados.core.json.request.v2;

import java.security.cert.X509Certificate;

public class RequestImportCertificateV2 {

    public String userId;
    public String pass;
    public String pin;
    public String puk;
    public String alias;
    /**
     * The constructor keeps the caller's array reference, and a no-argument instance holds null.
     */
    public X509Certificate[] certs;

    public RequestImportCertificateV2() { }

    public RequestImportCertificateV2(
            String userId,
            String pass,
            String pin,
            String puk,
            String alias,
            X509Certificate[] certs
    ) {

        this.userId = userId;
        this.pass = pass;
        this.pin = pin;
        this.puk = puk;
        this.alias = alias;
        this.certs = certs;
    }
}
