/*
 * Request carrying a localizador with userId and pass, copied as given by the three-argument
 * constructor.
 */
package anf.centralizados.core.json.request;

public class RequestGetSigStatus extends SimpleRequest {

    public String localizador;

    public RequestGetSigStatus() {
    }

    public RequestGetSigStatus(String userId, String pass, String localizador) {
        this.userId = userId;
        this.pass = pass;
        this.localizador = localizador;
    }

}
