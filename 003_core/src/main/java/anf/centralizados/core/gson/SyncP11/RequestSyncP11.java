/*
 * Standalone request holding userId, pass and lastUpdate as strings; it does not extend
 * SimpleRequest and offers only the full constructor.
 */
package anf.centralizados.core.gson.SyncP11;

public class RequestSyncP11 {

    public String userId;
    public String pass;
    public String lastUpdate;

    public RequestSyncP11(String userId, String pass, String lastUpdate) {
        this.userId = userId;
        this.pass = pass;
        this.lastUpdate = lastUpdate;
    }

}
