/*
 * Request with a userId and a token; the one-argument constructor sets only userId, leaving token
 * and pass null.
 */
package anf.centralizados.core.gson.CloseSession;

import anf.centralizados.core.json.request.SimpleRequest;

public class RequestCloseSesison extends SimpleRequest {

    public String token;

    public RequestCloseSesison() {
    }

    public RequestCloseSesison(String userId) {
        this.userId = userId;
    }

}
