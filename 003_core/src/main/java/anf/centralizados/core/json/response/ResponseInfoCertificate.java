/*
 * Response whose result is a list of InfoCertificateObj, unlike ResponseInfoCert's single object.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.InfoCertificateObj;

import java.util.List;

public interface ResponseInfoCertificate extends Response {

    List<InfoCertificateObj> getResult();
    void setResult(List<InfoCertificateObj> result);
}
