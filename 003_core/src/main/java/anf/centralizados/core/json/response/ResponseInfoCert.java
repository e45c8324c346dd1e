/*
 * Response whose result is one InfoCertificateObjImpl, the concrete type.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.impl.InfoCertificateObjImpl;

public interface ResponseInfoCert extends Response {

    InfoCertificateObjImpl getResult();
    void setResult(InfoCertificateObjImpl result);
}
