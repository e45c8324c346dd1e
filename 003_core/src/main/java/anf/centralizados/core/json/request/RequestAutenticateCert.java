/*
 * Request carrying alias and pin, a retoFirma value, the url, appName, appVersion, ip and
 * computerSerialNumber strings, and an EncodeType, together with the inherited userId and pass.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestAutenticateCert extends SimpleRequest {

    public String alias;
    public String pin;
    public String retoFirma;
    public String url;
    public String appName;
    public String appVersion;
    public String ip;
    public String computerSerialNumber;
    /**
     * Null unless passed in; the constructor copies it as given without choosing a default.
     */
    public EncodeType encodeType;

    public RequestAutenticateCert() {
    }

    public RequestAutenticateCert(String userId, String pass, String alias, String pin, String retoFirma, String url,
            String appName, String appVersion, String ip, String computerSerialNumber, EncodeType encodeType) {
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
        this.encodeType = encodeType;
    }

}
