/*
 * Request holding the inherited userId and pass plus a chain flag, set together by the
 * three-argument constructor.
 */
package anf.centralizados.core.gson.DownloadCertsZip;

import anf.centralizados.core.json.request.SimpleRequest;

public class RequestDownloadCertsZip extends SimpleRequest {

    /**
     * Boxed, so an unset value stays null rather than false.
     */
    public Boolean chain;

    public RequestDownloadCertsZip() {
    }

    public RequestDownloadCertsZip(String userId, String pass, Boolean chain) {
        this.userId = userId;
        this.pass = pass;
        this.chain = chain;
    }

}
