/*
 * Unchecked exception for export failures; when no message is given, it uses the code
 * ERR_CERT_CREATOR_EXPORT.
 */
package anf.jfxclient.exceptions;

public class CertCreatorExportException extends RuntimeException {
    public CertCreatorExportException(Exception e) {
        super("ERR_CERT_CREATOR_EXPORT", e) ;
    }

    public CertCreatorExportException() {
        super("ERR_CERT_CREATOR_EXPORT");
    }

    public CertCreatorExportException(String errorMessage) {
        super(errorMessage);
    }
}
