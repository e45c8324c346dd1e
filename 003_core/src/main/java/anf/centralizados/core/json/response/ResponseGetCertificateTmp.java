/*
 * ResponseGetCertificate counterpart whose result is a String instead of a certificate.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetCertificateTmp extends Response {

    String getResult();
    void setResult(String result);
}
