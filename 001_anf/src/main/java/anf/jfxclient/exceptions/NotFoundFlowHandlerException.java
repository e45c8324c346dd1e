/*
 * Unchecked exception raised when no flow handler is found; when no message is given, it uses the
 * code ERR_FLOW_HANDLER_NOT_FOUND.
 */
package anf.jfxclient.exceptions;

public class NotFoundFlowHandlerException extends RuntimeException {
    public NotFoundFlowHandlerException(Exception e) {
        super("ERR_FLOW_HANDLER_NOT_FOUND", e) ;
    }

    public NotFoundFlowHandlerException() {
        super("ERR_FLOW_HANDLER_NOT_FOUND");
    }

    public NotFoundFlowHandlerException(String errorMessage) {
        super(errorMessage);
    }
}
