/*
 * Response whose result is a single String.
 */
package anf.centralizados.core.json.response;

public interface ResponseRequestSession extends Response {

    String getResult();
    void setResult(String result);
}
