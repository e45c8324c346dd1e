package anf.jfxclient.controllers.shared;

import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.controllers.modules.ActivationModuleDataController;
import anf.jfxclient.controllers.modules.ActivationModuleFormatController;
import anf.jfxclient.controllers.modules.CreateCSRControllerForm;
import anf.jfxclient.controllers.modules.HelpModuleController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import javax.annotation.PostConstruct;

/**
 * Controller class for Navigation menu views in charge of switching components.
 * 
 * @see ViewControllerImpl
 * 
 */

@ViewController(value = "/anf/jfxclient/views/shared/view_navigation_menu.fxml")
public class NavigationMenuController extends ViewControllerImpl {
	// FXML BEANS -------------------------------------------------------------
	@FXML
	@ActionTrigger("certsButtonAction")
	private Button certsButton;

	@FXML
	@ActionTrigger("dataButtonAction")
	private Button dataButton;

	@FXML
	@ActionTrigger("formatButtonAction")
	private Button formatButton;

	@FXML
	@ActionTrigger("createCSRButtonAction")
	private Button createCSRButton;

	@FXML
	@ActionTrigger("helpButtonAction")
	private Button helpButton;

	// FXML COMPONENT METHODS
	// ----------------------------------------------
	/**
	 * Controller initializer, enables the certificates and help buttons and
	 * disables the activation data and format buttons.
	 * 
	 * @see #setActivationDisabled(boolean)
	 */
	@PostConstruct
	public void init() {
		this.certsButton.setDisable(false);
		// This call enables the format button as a side effect, so the next line must come after
		// it to disable format again.
		setActivationDisabled(true);
		this.formatButton.setDisable(true);
		this.helpButton.setDisable(false);
	}

	/**
	 * Navigates to the Activated Certificates Module screen.
	 */
	@ActionMethod("certsButtonAction")
	public void certsButtonAction() {
		System.out.println("panel de certificados");
		// Every menu action passes ActivatedCertsModuleController first; only the second argument
		// changes per target.
		navigateToView(ActivatedCertsModuleController.class,
				ActivatedCertsModuleController.class);
	}

	/**
	 * Navigates to the Activation Module data screen
	 * {@link ActivationModuleDataController}.
	 */
	@ActionMethod("dataButtonAction")
	public void dataButtonAction() {
		System.out.println("panel de datos de solicitud");
		navigateToView(ActivatedCertsModuleController.class,
				ActivationModuleDataController.class);
	}

	/**
	 * Navigates to the Activation Module format screen
	 * {@link ActivationModuleFormatController}.
	 */
	@ActionMethod("formatButtonAction")
	public void formatButtonAction() {
		System.out.println("panel de formato");
		navigateToView(ActivatedCertsModuleController.class,
				ActivationModuleFormatController.class);
	}

	/**
	 * Navigates to the CreateCSR Module screen
	 */
	@ActionMethod("createCSRButtonAction")
	public void createCSRButtonAction() {
		System.out.println("create CSR panel");
		navigateToView(ActivatedCertsModuleController.class,
				CreateCSRControllerForm.class);

	}

	/**
	 * Navigates to the Help Module screen
	 */
	@ActionMethod("helpButtonAction")
	public void helpButtonAction() {
		System.out.println("panel de ayuda");
		navigateToView(ActivatedCertsModuleController.class,
				HelpModuleController.class);

	}

	/**
	 * Enables the activation data button and disables the format button.
	 * 
	 * @see #setActivationDisabled(boolean)
	 */
	@ActionMethod("notifyActiveCertRequest")
	public void notifyActiveCertRequest() {
		// Leaves data enabled and format disabled.
		setActivationDisabled(false);
	}

	/**
	 * Disables the activation data button and enables the format button.
	 * 
	 * @see #setActivationDisabled(boolean)
	 */
	@ActionMethod("notifyFormatCertRequest")
	public void notifyFormatCertRequest() {
		// Leaves data disabled and format enabled.
		setActivationDisabled(true);
	}

	/**
	 * Disables both the activation data and the format buttons.
	 * 
	 * @see #setActivationDisabled(boolean)
	 */
	@ActionMethod("notifyNoneActiveCertRequest")
	public void notifyNoneActiveCertRequest() {
		setActivationDisabled(true);
		// The call above enabled the format button, so this line is what leaves both disabled.
		this.formatButton.setDisable(true);
	}

	/**
	 * Sets the disabled state of the activation data button and the opposite
	 * state on the format button.
	 */
	private void setActivationDisabled(boolean disabled) {
		// The two buttons always end up in opposite states here; only callers that change format
		// afterwards leave both disabled.
		this.dataButton.setDisable(disabled);
		this.formatButton.setDisable(!disabled);
	}

}
