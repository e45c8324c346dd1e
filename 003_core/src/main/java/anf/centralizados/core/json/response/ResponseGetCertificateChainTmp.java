/*
 * ResponseGetCertificateChain counterpart with the array holding Strings instead of certificates.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetCertificateChainTmp extends Response {

    String[] getResult();
    void setResult(String[] result);
}
