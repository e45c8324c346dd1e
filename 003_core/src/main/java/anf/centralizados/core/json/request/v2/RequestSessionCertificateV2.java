/*
 * Public-field request pairing an X509Certificate with client details: url, app name and version,
 * ip and computer serial number. Unlike the other V2 requests here it has no userId or pass.
 */
package anf.centralizados.core.json.request.v2;

import java.security.cert.X509Certificate;

public class RequestSessionCertificateV2 {

    public X509Certificate cert;
    public String url;
    public String appName;
    public String appVersion;
    public String ip;
    public String computerSerialNumber;

    public RequestSessionCertificateV2() { }

    public RequestSessionCertificateV2(
            X509Certificate cert,
            String url,
            String appName,
            String appVersion,
            String ip,
            String computerSerialNumber
    ) {

        this.cert = cert;
        this.url = url;
        this.appName = appName;
        this.appVersion = appVersion;
        this.ip = ip;
        this.computerSerialNumber = computerSerialNumber;

    }
}
