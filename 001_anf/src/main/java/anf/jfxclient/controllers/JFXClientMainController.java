/*
 * Controls the main DataFX window. It embeds the login, window-button, navigation-menu and
 * activated-certificates flows in their panes and toggles a sliding data panel. On startup it
 * skips the fresh setup if the context already holds an active certificate request. State is
 * shared with the inner flows through context keys: AVAILABLE_CERT_DATA, WINDOW_BUTTON_ACTION,
 * CURRENT_FLOW and USER_LOGIN_DATA. fillRequestData turns the login data into a request, stores
 * it, and then navigates to the activation data view on the FX thread.
 */
package anf.jfxclient.controllers;

import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.controllers.modules.ActivationModuleDataController;
import anf.jfxclient.controllers.shared.LoginPanelController;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.shared.WindowButtonsController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import javax.annotation.PostConstruct;

@ViewController("/anf/jfxclient/views/JFXClientMain.fxml")
public class JFXClientMainController extends ViewControllerImpl {

	@FXML
	private AnchorPane windowButtons;
	@FXML
	private AnchorPane openPanel;
	@SuppressWarnings("unused")
	@FXML
	@ActionTrigger("openPanelAction")
	private Button openPanelButton;
	@FXML
	private AnchorPane closePanel;
	@FXML
	@ActionTrigger("closePanelAction")
	private Button closePanelButton;
	@FXML
	private AnchorPane dataPanel;
	@FXML
	private AnchorPane loginPanel;
	@FXML
	private AnchorPane activationPanel;
	@FXML
	private AnchorPane navigationMenuPane;
	
	private CertRequestDataBuilder requestDownloader = new CertRequestDataBuilder();
	
	@PostConstruct
	public void init() throws FlowException
	{		
		// Both conditions must hold to resume. If the data object exists but has no active
		// request, it is replaced by the fresh setup below.
		if(context.getRegisteredObject("AVAILABLE_CERT_DATA") != null &&
				( (AvailableCertificatesData)context.getRegisteredObject("AVAILABLE_CERT_DATA")).getActiveCertRequest() != null) {								                                                                                 				
			//en caso de existir una solicitud activa, se salta la navegcion directamente al flow de activación
			initFlows();		
		}
		//de no existir una solicitud activa se navega al flow de login
		else {				
			closePanel.setVisible(false);
			dataPanel.setVisible(false);
			closePanelButton.setFocusTraversable(false);
			context.register("AVAILABLE_CERT_DATA", new AvailableCertificatesData());	
			context.register("WINDOW_BUTTON_ACTION", "NONE");									
			initFlows();								
			// The list is read after initFlows has run. If it holds any certificate by then, the
			// data panel opens.
			AvailableCertificatesData availableCertData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");			
			if(!availableCertData.getAvailableCertificatesList().isEmpty()) {
				openDataPanel();				
			}					
		}		
		
		//si hay una variable con el flow en curso, se navega al mismo por el submenu
		if(context.getRegisteredObject("CURRENT_FLOW") != null) {
			// This runs on both paths. CURRENT_FLOW must hold a Class object, and the cast to a
			// controller subclass is unchecked.
			navigateToView(ActivatedCertsModuleController.class, (Class<? extends ViewControllerImpl>) context.getRegisteredObject("CURRENT_FLOW"));
			openDataPanel();
		}

	}

	private void initFlows() throws FlowException
	{
		super.initializeInnerFlow(LoginPanelController.class, loginPanel);
		super.initializeInnerFlow(WindowButtonsController.class, windowButtons);
		super.initializeInnerFlow(NavigationMenuController.class, navigationMenuPane);
		super.initializeInnerFlow(ActivatedCertsModuleController.class, activationPanel);	
	}
	
	@ActionMethod("fillRequestData")
	public void fillRequestData() {
		try {
			CertAuthData userLogin = (CertAuthData)context.getRegisteredObject("USER_LOGIN_DATA");
			// The login data is whatever the context holds under USER_LOGIN_DATA, cast to
			// CertAuthData.
			final CertRequestData certRequestData =requestDownloader.buildRequest(userLogin);
			AvailableCertificatesData certificatesData = (AvailableCertificatesData)context.getRegisteredObject("AVAILABLE_CERT_DATA");
			certificatesData.setActiveCertRequest(certRequestData);
			// Navigation, the menu notification and panel opening are queued on the FX thread,
			// whichever thread ran this action.
			Platform.runLater(() -> {
				navigateToView(ActivatedCertsModuleController.class, ActivationModuleDataController.class);
				executeHandleAction(NavigationMenuController.class, "notifyActiveCertRequest");
				openDataPanel();				
			});
			}catch(Exception e) {
				// On failure, the exception is logged and shown as an error alert on the FX
				// thread. It is then thrown again through rethrow, so the checked exception can
				// leave the Runnable.
				Platform.runLater(() -> {
					try {
						Log4jFacade.logException(JFXClientMainController.class,"Exception occurred" , e);
						MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "activationError", Alert.AlertType.ERROR);
						throw e;
					} catch (Throwable t) {
						throw rethrow(t);
					}
				});							
			}						
	}
	
	@ActionMethod("openPanelAction")
	public void openDataPanel()
	{		
		closePanel.setVisible(true);
		openPanel.setVisible(false);
		dataPanel.setVisible(true);
		context.register("WINDOW_BUTTON_ACTION", "OPEN");
		// The mode is registered before moveWindowPanel, which reads it back from the context.
		moveWindowPanel();
	}
	
	

	@ActionMethod("closePanelAction")
	public void closeDataPanel()
	{
		closePanel.setVisible(false);
		openPanel.setVisible(true);
		dataPanel.setVisible(false);		
		context.register("WINDOW_BUTTON_ACTION", "CLOSE");
		moveWindowPanel();
		
	}
	
	/**
	 * This is called only from openDataPanel and closeDataPanel, which both register the action
	 * first, so the value is not null here. OPEN shifts the window buttons 680 px to the right and
	 * CLOSE returns them to 0. Any other value leaves them in place, but the colour action still
	 * runs.
	 */
	private void moveWindowPanel() {		
		String action = (String) context.getRegisteredObject("WINDOW_BUTTON_ACTION");					
		if(action.equals("OPEN")) {			
			windowButtons.setTranslateX(680);
		}else if(action.equals("CLOSE")) {
			windowButtons.setTranslateX(0);
		}	
		executeHandleAction(WindowButtonsController.class, "changeButtonsColorAction");
	}
	
	// rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is. The
		// RuntimeException return type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
						
}
