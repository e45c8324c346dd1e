/*
 * Unchecked exception for failed flow handler actions; when no message is given, it uses the code
 * ERR_FLOW_HANDLER_ACTION.
 */
package anf.jfxclient.exceptions;

public class ExecuteFlowHandlerActionException extends RuntimeException {
    public ExecuteFlowHandlerActionException(Exception e) {
        super("ERR_FLOW_HANDLER_ACTION", e) ;
    }

    public ExecuteFlowHandlerActionException() {
        super("ERR_FLOW_HANDLER_ACTION");
    }

    public ExecuteFlowHandlerActionException(String errorMessage) {
        super(errorMessage);
    }
}
