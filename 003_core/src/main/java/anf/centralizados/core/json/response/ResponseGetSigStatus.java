/*
 * Response carrying a status string.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetSigStatus extends Response {

    String getStatus();
    void setStatus(String status);
}
