/*
 * Public-field holder pairing a credencialesId with a pass; the no-argument constructor leaves
 * both null.
 */
package anf.centralizados.core.json.request;

public class SealCredentialRequest {
    public String credencialesId;
    public String pass;

    public SealCredentialRequest() {
    }

    public SealCredentialRequest(String credencialesId, String pass) {
        this.credencialesId = credencialesId;
        this.pass = pass;
    }
}
