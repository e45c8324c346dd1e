/*
 * Public-field request carrying login data (userId, pass), an alias and pin, a retoFirma value,
 * and client details: url, app name and version, ip and computer serial number.
 */
package anf.centralizados.core.json.request.v2;

/**
 * Request to autenticate Certificate
 */
public class RequestAutenticateCertV2 {

    public String userId;
    public String pass;
    public String alias;
    public String pin;
    public String retoFirma;
    public String url;
    public String appName;
    public String appVersion;
    public String ip;
    public String computerSerialNumber;

    public RequestAutenticateCertV2() { }

    /**
     * Assigns each parameter to the field of the same name; all ten are Strings, so callers must
     * keep this exact order, and the no-argument constructor leaves every field null.
     */
    public RequestAutenticateCertV2(
            String userId,
            String pass,
            String alias,
            String pin,
            String retoFirma,
            String url,
            String appName,
            String appVersion,
            String ip,
            String computerSerialNumber
    ) {

        this.userId = userId;
        this.pass = pass;
        this.alias = alias;
        this.pin = pin;
        this.retoFirma = retoFirma;
        this.url = url;
        this.appName = appName;
        this.appVersion = appVersion;
        this.ip = ip;
        this.computerSerialNumber = computerSerialNumber;

    }
}
