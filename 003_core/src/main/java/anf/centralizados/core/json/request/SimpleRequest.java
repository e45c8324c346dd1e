package anf.centralizados.core.json.request;

/**
 * Simple request to send login data.
 *
 */
public class SimpleRequest {
    public String userId;
    public String pass;

    /**
     * TokenRequest's implicit constructor calls this one, so both fields start null.
     */
    public SimpleRequest() {

    }

    public SimpleRequest(String userId, String pass) {
        this.userId = userId;
        this.pass = pass;
    }
}
