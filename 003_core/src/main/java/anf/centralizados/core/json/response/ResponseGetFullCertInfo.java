/*
 * Response whose result is a list of FullCertInfoObj entries.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.FullCertInfoObj;

import java.util.List;

public interface ResponseGetFullCertInfo extends Response {

    List<FullCertInfoObj> getResult();
    void setResult(List<FullCertInfoObj> result);
}
