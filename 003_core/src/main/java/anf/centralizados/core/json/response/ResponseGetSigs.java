/*
 * Response whose result is a list of the concrete ResponseSigImpl class rather than an interface.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import java.util.List;

public interface ResponseGetSigs extends Response {

    List<ResponseSigImpl> getResult();
    void setResult(List<ResponseSigImpl> result);
}
