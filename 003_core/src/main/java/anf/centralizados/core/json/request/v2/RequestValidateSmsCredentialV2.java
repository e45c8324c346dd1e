/*
 * Public-field request carrying login data, a code, and alias, pin and retoFirma values.
 */
package anf.centralizados.core.json.request.v2;

public class RequestValidateSmsCredentialV2 {

    public String userId;
    public String pass;
    public String code;
    public String alias;
    public String pin;
    public String retoFirma;

    public RequestValidateSmsCredentialV2() { }

    /**
     * Parameter order is code, alias, pin, retoFirma, unlike RequestAutenticateCertV2's alias,
     * pin, retoFirma; all are Strings, so callers must match it.
     */
    public RequestValidateSmsCredentialV2(
            String userId,
            String pass,
            String code,
            String alias,
            String pin,
            String retoFirma
    ) {

        this.userId = userId;
        this.pass = pass;
        this.code = code;
        this.alias = alias;
        this.pin = pin;
        this.retoFirma = retoFirma;

    }

}
