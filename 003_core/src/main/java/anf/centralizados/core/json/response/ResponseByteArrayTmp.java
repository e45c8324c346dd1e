/*
 * Same shape as ResponseByteArray but with the result held as a String.
 */
package anf.centralizados.core.json.response;

public interface ResponseByteArrayTmp extends Response {

    String getResult();
    void setResult(String result);
}
