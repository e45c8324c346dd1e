/*
 * Unchecked exception for connection failures; when no message is given, it uses the code
 * ERR_CERT_CREATOR_CONNECTION.
 */
package anf.jfxclient.exceptions;

public class CertCreatorConnectionException extends RuntimeException {
    public CertCreatorConnectionException(Exception e) {
        super("ERR_CERT_CREATOR_CONNECTION", e) ;
    }

    public CertCreatorConnectionException() {
        super("ERR_CERT_CREATOR_CONNECTION");
    }

    public CertCreatorConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
