/*
 * Request carrying userId and token; the constructor leaves the inherited pass null.
 */
package anf.centralizados.core.json.request;

public class RequestValidateToken extends SimpleRequest {

    public String token;

    public RequestValidateToken() {
    }

    public RequestValidateToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

}
