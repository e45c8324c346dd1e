/*
 * Response carrying a way string alongside the base success flag and error id.
 */
package anf.centralizados.core.json.response;

public interface ResponseCreateVerificationCode extends Response {

    String getWay();
    void setWay(String way);
}
