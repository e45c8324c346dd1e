/*
 * Holds one built view: the controller class it was requested for, the controller instance and the
 * root node loaded from its FXML. ViewController takes the controller and the root from it to run
 * onLoad and make a scene, and toString gives the controller class name.
 */
package com.renmetia.certmanager.ui.builder;

import com.renmetia.certmanager.ui.controller.AbstractController;

import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

public class ViewInfo<C extends AbstractController> {

  private Class<C> controllerClass;
  private C controller;
  private Parent view;

  public ViewInfo(Class<C> controllerClass, C controller, Parent view) {
    this.controllerClass = controllerClass;
    this.controller = controller;
    this.view = view;
  }

  public Class<C> getControllerClass() {
    return controllerClass;
  }

  public void setControllerClass(Class<C> controllerClass) {
    this.controllerClass = controllerClass;
  }

  public C getController() {
    return controller;
  }

  public void setController(C controller) {
    this.controller = controller;
  }

  public Parent getView() {
    return view;
  }

  /**
   * Accepts only a StackPane, narrower than the Parent type used by the constructor and getView.
   */
  public void setView(StackPane view) {
    this.view = view;
  }

  @Override
  public String toString() {
    return controllerClass.getName();
  }
}
