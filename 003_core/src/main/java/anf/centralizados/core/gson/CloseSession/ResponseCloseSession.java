/*
 * Response type with no fields of its own, carrying only ResponseImpl's success flag and error id.
 */
package anf.centralizados.core.gson.CloseSession;

import anf.centralizados.core.json.response.impl.ResponseImpl;
import anf.centralizados.core.json.response.Response;

public class ResponseCloseSession extends ResponseImpl implements Response {

    public ResponseCloseSession() {
    }

}
