/*
 * Response with a result flag and a separate changed flag.
 */
package anf.centralizados.core.json.response;

public interface ResponseDownloadCert extends Response {

    boolean isResult();
    void setResult(boolean result);

    boolean isChanged();
    void setChanged(boolean changed);
}
