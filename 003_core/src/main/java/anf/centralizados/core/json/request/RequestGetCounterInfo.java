/*
 * Request carrying an alias alongside userId and pass, each copied unchanged by the three-argument
 * constructor.
 */
package anf.centralizados.core.json.request;

public class RequestGetCounterInfo extends SimpleRequest {

    public String alias;

    public RequestGetCounterInfo() {
    }

    public RequestGetCounterInfo(String userId, String pass, String alias) {
        this.userId = userId;
        this.pass = pass;
        this.alias = alias;
    }

}
