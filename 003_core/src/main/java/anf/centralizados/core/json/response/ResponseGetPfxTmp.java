/*
 * ResponseGetPfx counterpart holding the result as a String.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetPfxTmp extends Response {

    String getResult();
    void setResult(String result);
}
