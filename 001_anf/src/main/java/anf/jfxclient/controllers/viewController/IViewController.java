/*
 * Declares the operations a view controller uses to embed DataFX inner flows in panes, run actions
 * on them by class or flow name, and navigate between views.
 */
package anf.jfxclient.controllers.viewController;

import io.datafx.controller.flow.FlowException;

import javafx.scene.layout.Pane;

public interface IViewController {
    void  initializeInnerFlow(Class controllerClass, Pane pane) throws FlowException;
    void executeHandleAction(Class controllerClass, String methodName);
    void executeHandleActionByFlowName(String flowName, String methodName);
    void navigateToView(Class fromContollerClass, Class toControllerClass);
}
