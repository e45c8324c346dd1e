/*
 * Response whose payload is a single boolean result.
 */
package anf.centralizados.core.json.response;

public interface ResponseBoolean extends Response {

    boolean isResult();
    void setResult(boolean result);
}
