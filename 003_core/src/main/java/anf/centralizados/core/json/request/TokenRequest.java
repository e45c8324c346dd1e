package anf.centralizados.core.json.request;

/**
 * Token request, adds a token field to the login data.
 *
 */
public class TokenRequest extends SimpleRequest {
    /**
     * Only the no-argument constructor exists; set token and the inherited fields directly.
     */
    public String token;
}
