/*
 * ResponseImpl subclass adding a userId and token as public fields.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.impl.ResponseImpl;

public class OtpSessionInfo extends ResponseImpl {

    public String userId;
    public String token;
}
