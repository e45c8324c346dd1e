/*
 * Loads FXML views whose controllers come from a fixed set of existing instances, and gives them
 * all one shared ViewFlowContext. The controller factory hands FXMLLoader a registered instance
 * instead of letting it construct one. createView then injects the context, the navigation
 * callback and the view provider, and calls init. Because instances are reused, building a view
 * again re-injects and re-inits the same controller object.
 */
package com.renmetia.certmanager.ui.builder;

import anf.jfxclient.models.AvailableCertificatesData;

import com.renmetia.certmanager.ui.controller.AbstractController;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.util.Callback;

public class ViewBuilder {

  @SuppressWarnings("PMD.LinguisticNaming")
  private final Callback<Class<?>, Object> beanFactory;

  private ViewFlowContext context = new ViewFlowContext();

  public ViewBuilder(Map<String, AbstractController> controllers) {
    // Matches with isInstance in the map's iteration order, so asking for a supertype returns the
    // first matching instance; with StartCertManager's TreeMap, asking for AbstractController
    // yields the controller under "manager/views/activated_certs_module.fxml", the lowest key. An
    // unregistered class throws ERR_CONTROLLER_NOT_FOUND.
    beanFactory = clazz -> {
      Optional<AbstractController> found = controllers.values().stream().filter(clazz::isInstance).findFirst();
      return found.orElseThrow(() -> new RuntimeException("ERR_CONTROLLER_NOT_FOUND: " + clazz.getName()));
    };

    // Each builder starts its context with a fresh AvailableCertificatesData under
    // "AVAILABLE_CERT_DATA", shared by every controller it builds.
    context.register("AVAILABLE_CERT_DATA", new AvailableCertificatesData());
  }

  public ViewFlowContext getContext() {
    return context;
  }

  public <T extends AbstractController> ViewInfo<T> createView(String fxml, Class<T> controllerClass, ResourceBundle bundle,
      Consumer<Class<? extends AbstractController>> navigateTo,
      Function<Class<? extends AbstractController>, ViewInfo<? extends AbstractController>> viewProvider) {
    try {
      URL stream = Thread.currentThread().getContextClassLoader().getResource(fxml);
      FXMLLoader loader = new FXMLLoader(stream, bundle);
      loader.setControllerFactory(beanFactory);
      // load calls the factory for the FXML's fx:controller class, so getController returns one of
      // the registered instances.
      Parent root = loader.load();
      T controller = loader.getController();
      controller.setContext(context);
      controller.setNavigateAction(navigateTo);
      controller.setViewProvider(viewProvider);
      controller.init();
      return new ViewInfo<>(controllerClass, controller, root);
    } catch (IOException e) {
      // The IOException is rethrown unchecked, naming the controller class.
      throw new RuntimeException("error cargando controller " + controllerClass, e);
    }
  }

  /**
   * Uses the same lookup as FXML loading; the cast cannot fail because the factory only returns
   * instances of the requested class.
   */
  public <C> C getBean(Class<C> beanType) {
    return beanType.cast(beanFactory.call(beanType));
  }
}
