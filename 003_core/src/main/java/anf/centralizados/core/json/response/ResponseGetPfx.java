/*
 * Response whose result is a byte array, the same shape as ResponseByteArray.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetPfx extends Response {

    byte[] getResult();
    void setResult(byte[] result);
}
