/*
 * Adds a code to SimpleRequest login data; its sole constructor sets all three, leaving no
 * no-argument form.
 */
package anf.centralizados.core.json.request;

/**
 * Verify QR code request
 *
 */
public class VerifyQRCodeRequest extends SimpleRequest {

    public String code;

    public VerifyQRCodeRequest(String userId, String pass, String code) {
        super(userId, pass);

        this.code = code;
    }
}
