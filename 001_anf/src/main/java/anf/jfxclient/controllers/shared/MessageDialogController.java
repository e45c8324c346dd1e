package anf.jfxclient.controllers.shared;

import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.jfoenix.controls.JFXButton;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.action.LinkAction;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;

/**
 * Controller class for the views that contains the dialogs for the activation
 * errors.
 * 
 */
@ViewController(value = "/anf/jfxclient/views/shared/view_message_dialog.fxml")
public class MessageDialogController extends ViewControllerImpl {

	@FXML
	private Label errorLabel;
	@FXML
	private HBox buttonsPanel;

	@FXML
	@ActionTrigger("tryButtonAction")
	private JFXButton tryButton;

	@FXML
	@ActionTrigger("openButtonAction")
	private JFXButton openButton;

	@FXML
	@LinkAction(ActivatedCertsModuleController.class)
	private JFXButton cancelButton;

	/**
	 * Taken from CERT_DATA_TO_PROCESS in init; the open action changes its PFX file.
	 */
	private CertRequestData certRequestData;

	/**
	 * Controller initializer, retrieves the data about the request type for it
	 * to configure the error message label and visibility for the file chooser
	 * button.
	 * 
	 * @see CertRequestData
	 */
	@PostConstruct
	public void init() {
		// retrieving the type of request.
		this.certRequestData = (CertRequestData) this.context
				.getRegisteredObject("CERT_DATA_TO_PROCESS");

		// setting the label message and buttons visibility
		if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX) {
			// For PFX requests the buttons keep the visibility set in the FXML; every other
			// request type shows retry and hides open.
			errorLabel.setText(ResourceBundleManager.getApplicationBundle()
					.getString("errorPFXnotFound"));
		} else {
			errorLabel.setText(ResourceBundleManager.getApplicationBundle()
					.getString("errorSTDevice"));
			tryButton.setVisible(true);
			openButton.setVisible(false);
		}
	}

	/**
	 * Retry action; it only prints a trace message.
	 */
	@ActionMethod("tryButtonAction")
	public void tryButtonAction() {
		System.out.println("tryButtonAction");
	}

	/**
	 * Open a file chooser dialog for the user to chose a new PFX file.
	 * <p>
	 * If a file is chosen, the new PFX location is saved in the
	 * AvailableCertificatesData and the cancel button is fired to return to the
	 * activated certificates view.
	 * 
	 * @see AvailableCertificatesData
	 */
	@ActionMethod("openButtonAction")
	public void openButtonAction() {
		// The chooser opens in the folder of the current PFX file and is filtered to the pfx
		// extension.
		File file = FileChooserFactoryImpl.getFileChooserFactory()
				.generateSelectFileChooser(this.certRequestData.getPfx()
						.getParentFile(), "pfx", this.context);
		// Null means the user cancelled; nothing changes and the dialog stays open.
		if (file != null) {
			// making a change to the the new PFX file.
			this.certRequestData.setPfx(file);
			AvailableCertificatesData certData = (AvailableCertificatesData) this.context
					.getRegisteredObject("AVAILABLE_CERT_DATA");
			// The change is saved through AVAILABLE_CERT_DATA, not through the request object.
			certData.saveChange();

			// Firing cancel reuses its link action to return to the activated certificates view.
			this.cancelButton.fire();
		}
	}
}
