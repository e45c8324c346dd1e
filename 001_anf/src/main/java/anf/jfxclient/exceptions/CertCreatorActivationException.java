/*
 * Unchecked exception for certificate activation failures; when no message is given, it uses the
 * code ERR_CERT_ACTIVATION.
 */
package anf.jfxclient.exceptions;

public class CertCreatorActivationException extends RuntimeException {
    public CertCreatorActivationException(Exception e) {
        super("ERR_CERT_ACTIVATION", e);
    }

    public CertCreatorActivationException() {
        super("ERR_CERT_ACTIVATION");
    }

    public CertCreatorActivationException(String errorMessage) {
        super(errorMessage);
    }


}
