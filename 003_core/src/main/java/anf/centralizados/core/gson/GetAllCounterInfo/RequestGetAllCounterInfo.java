/*
 * Request carrying just the inherited userId and pass, both set together by the two-argument
 * constructor.
 */
package anf.centralizados.core.gson.GetAllCounterInfo;

import anf.centralizados.core.json.request.SimpleRequest;

public class RequestGetAllCounterInfo extends SimpleRequest {

    public RequestGetAllCounterInfo() {
    }

    public RequestGetAllCounterInfo(String userId, String pass) {
        this.userId = userId;
        this.pass = pass;
    }

}
