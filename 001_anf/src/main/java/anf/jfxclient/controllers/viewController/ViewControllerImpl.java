/*
 * Implements these operations on top of DataFX. Each inner flow is started inside a given pane,
 * and its FlowHandler is stored in the shared ViewFlowContext. The other methods look that handler
 * up again to run an action or to navigate. Keys are the controller class's simple name in upper
 * case plus "_FLOW", so initializeInnerFlow must run for a class before its flow is addressed. A
 * failure while handling is logged and rethrown as ExecuteFlowHandlerActionException.
 */
package anf.jfxclient.controllers.viewController;

import anf.jfxclient.exceptions.ExecuteFlowHandlerActionException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import io.datafx.controller.ViewConfiguration;
import io.datafx.controller.flow.Flow;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.context.FXMLViewFlowContext;
import io.datafx.controller.flow.context.ViewFlowContext;

import javafx.scene.layout.Pane;

public abstract class ViewControllerImpl implements IViewController {
    /**
     * Context shared across the flow and injected by DataFX; it holds the registered flow handlers
     * and the CURRENT_FLOW entry.
     */
    @FXMLViewFlowContext
    protected ViewFlowContext context;

    public void initializeInnerFlow(Class controllerClass, Pane pane) throws FlowException{
        ViewConfiguration viewConfiguration = new ViewConfiguration();
        // The inner flow's FXML views are loaded with the application resource bundle.
        viewConfiguration.setResources(ResourceBundleManager.getApplicationBundle());
        Flow innerFlow = new Flow(controllerClass);
        FlowHandler flowHandler = new FlowHandler(innerFlow, context, viewConfiguration);

        pane.getChildren().add(flowHandler.start());
        // For a class named LoginController the handler is registered as LOGINCONTROLLER_FLOW,
        // which is the same key executeHandleAction and navigateToView rebuild.
        context.register(controllerClass.getSimpleName().toUpperCase() + "_FLOW", flowHandler);
    }

    public void executeHandleAction(Class controllerClass, String methodName) {
        executeHandleActionByFlowName(controllerClass.getSimpleName().toUpperCase() + "_FLOW", methodName);
    }

    public void executeHandleActionByFlowName(String flowName, String methodName) {
        // Returns the handler that initializeInnerFlow registered under this name; methodName is
        // passed to DataFX as the action id.
        FlowHandler handler = (FlowHandler)context.getRegisteredObject(flowName);
        try {
            handler.handle(methodName);
        } catch(Exception e) {
            Log4jFacade.logException(ViewControllerImpl.class, "Exception occurred", e);
            throw new ExecuteFlowHandlerActionException(e);
        }
    }

    public void navigateToView(Class flowControllerClass, Class toControllerClass) {
        FlowHandler handler = (FlowHandler)context.getRegisteredObject(
                flowControllerClass.getSimpleName().toUpperCase() + "_FLOW");
        try {
            // The target class is stored under CURRENT_FLOW before navigation starts, so it is
            // recorded even if navigateTo then throws.
            context.register("CURRENT_FLOW", (Object) toControllerClass);
            handler.navigateTo(toControllerClass);
        } catch(Exception e) {
            Log4jFacade.logException(ViewControllerImpl.class, "Exception occurred", e);
            throw new ExecuteFlowHandlerActionException(e);
        }
    }
}
