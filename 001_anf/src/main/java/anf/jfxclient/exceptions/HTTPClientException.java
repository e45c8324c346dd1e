/*
 * Unchecked exception for HTTP call failures; it uses the code ERR_HTTP_CLIENT unless given a
 * custom message, which may come with a cause.
 */
package anf.jfxclient.exceptions;

public class HTTPClientException extends RuntimeException {
    public HTTPClientException(Exception e) {
        super("ERR_HTTP_CLIENT", e) ;
    }

    public HTTPClientException(String errorMessage, Exception e) {
        super(errorMessage, e) ;
    }

    public HTTPClientException() {
        super("ERR_HTTP_CLIENT");
    }

    public HTTPClientException(String errorMessage) {
        super(errorMessage);
    }
}
