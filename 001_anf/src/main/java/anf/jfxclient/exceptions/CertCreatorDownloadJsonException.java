/*
 * Unchecked exception for JSON download failures; when no message is given, it uses the code
 * ERR_CERT_CREATOR_JSON_DOWNLOAD.
 */
package anf.jfxclient.exceptions;

public class CertCreatorDownloadJsonException extends RuntimeException {
    public CertCreatorDownloadJsonException(Exception e) {
        super("ERR_CERT_CREATOR_JSON_DOWNLOAD", e) ;
    }

    public CertCreatorDownloadJsonException() {
        super("ERR_CERT_CREATOR_JSON_DOWNLOAD");
    }

    public CertCreatorDownloadJsonException(String errorMessage) {
        super(errorMessage);
    }
}
