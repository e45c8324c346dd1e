/*
 * Response whose payload is a byte array result.
 */
package anf.centralizados.core.json.response;

public interface ResponseByteArray extends Response {

    byte[] getResult();
    void setResult(byte[] result);
}
