/*
 * Unchecked exception for download failures; when no message is given, it uses the code
 * ERR_CERT_CREATOR_DOWNLOAD.
 */
package anf.jfxclient.exceptions;

public class CertCreatorDownloadException extends RuntimeException {
    public CertCreatorDownloadException(Exception e) {
        super("ERR_CERT_CREATOR_DOWNLOAD", e) ;
    }

    public CertCreatorDownloadException() {
        super("ERR_CERT_CREATOR_DOWNLOAD");
    }

    public CertCreatorDownloadException(String errorMessage) {
        super(errorMessage);
    }
}
