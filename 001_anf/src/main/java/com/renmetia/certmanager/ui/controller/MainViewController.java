/*
 * Runs the certificate activation screen: the user enters a locator, an email code and, only when
 * a background check says it is needed, an SMS code, then asks for the matching certificate
 * request to be downloaded. Each check and each download runs on the shared thread pool, and every
 * control change is sent back to the JavaFX thread with Platform.runLater. Data passes through the
 * inherited context under the keys "AVAILABLE_CERT_DATA", which is read to prefill the fields and
 * receives the downloaded request, and "USER_LOGIN_DATA", which receives the entered credentials.
 * The same init call also wires the language menu, the external links, the side panel toggle, the
 * window buttons and the show/hide password buttons, and it loads the content view that a
 * successful activation switches to the request data screen.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.SmsRequiredService;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.certmanager.ui.builder.ViewInfo;
import com.renmetia.certmanager.ui.utils.PasswordFieldSkin;
import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainViewController extends AbstractController {

    private static final Logger log = LogManager.getLogger(MainViewController.class);

    @FXML
    private Hyperlink ANFHyperlink;

    @FXML
    private Hyperlink TrustHyperlink;

    @FXML
    private JFXButton activateButton;

    @FXML
    private MenuItem catLocalButton;

    @FXML
    private Label copyrightLabel;

    @FXML
    private PasswordField emailPasswordField;
    
    @FXML
    private MenuItem enLocalButton;
    
    @FXML
    private MenuItem deLocalButton;
    
    @FXML
    private MenuItem esLocalButton;

    @FXML
    private MenuItem frLocalButton;
    
    @FXML
    private JFXButton hideMailPassword;

    @FXML
    private JFXButton hideSmsPassword;

    @FXML
    private MenuItem itLocalButton;

    @FXML
    private MenuButton localButton;

    @FXML
    private TextField locatorTextField;

    @FXML
    private Label smsLabel;

    @FXML
    private PasswordField smsPasswordField;

    @FXML
    private JFXButton closeButton;

    @FXML
    private JFXButton minimizeButton;

    @FXML
    private JFXButton panelButton;

    @FXML
    private VBox rightPanel;

    @FXML
    private StackPane contentPane;

    @FXML
    private StackPane rootPane;

    @FXML
    private HBox windowButtonsBox;

    @FXML
	private VBox loginBox;
    
    
	/**
	 * Cached pool for the SMS checks and the activations. Every typed character in the locator
	 * submits a new check, so several can run at once, and each one applies its result when it
	 * finishes. Its threads are not daemon threads, which is why close() also calls System.exit.
	 */
	ExecutorService service = Executors.newCachedThreadPool();
    private CertRequestDataBuilder requestDownloader = new CertRequestDataBuilder();
    private SmsRequiredService smsRequiredService = new SmsRequiredService();

    /**
     * Mirrors whether the right panel is visible. init sets it first, then showHidePanel flips it,
     * and the activation handler reads it.
     */
    private boolean showingPanel = false;
    /**
     * These skins are kept so the eye buttons can read and flip their show-text state.
     */
    PasswordFieldSkin emailSkin;
    PasswordFieldSkin smsSkin;

    /**
     * Stays null until the deferred runLater in init has run. After that it swaps the view shown
     * in contentPane.
     */
    private ContentController contentController;
    

    public void init() {
    	super.init();
    	
        int actualYear = Calendar.getInstance().get(Calendar.YEAR);  
        String copyrightText = ResourceBundleManager.getApplicationBundle().getString("copyright");
        // The year is passed as a string so MessageFormat prints it as is, for example "2024"
        // rather than the grouped "2,024" it would give for an Integer.
        String copyrightTextWithActualYear = MessageFormat.format(copyrightText, "" + actualYear);
        copyrightLabel.setText(copyrightTextWithActualYear);
        
        setupLanguage();
        
        System.out.println("init");
        
		// Prefills the fields only when there is an active request that has no activation date,
		// and enables activation in that case. Any other case, including no registered data,
		// leaves the button disabled.
		AvailableCertificatesData certificatesData = (AvailableCertificatesData) context
				.getRegisteredObject("AVAILABLE_CERT_DATA");
		if ((certificatesData != null) && (certificatesData.getActiveCertRequest() != null)
				&& (certificatesData.getActiveCertRequest().getActivationDate() == null)) {
			CertAuthData certAuthData = ((AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA")).getActiveCertRequest().getCertAuthData();
			emailPasswordField.setText(certAuthData.getEmailCode());
			smsPasswordField.setText(certAuthData.getSmsCode());
			locatorTextField.setText(certAuthData.getLocator());
			activateButton.setDisable(false);
		} else {
			activateButton.setDisable(true);
		}
		
        // The panel opens at start only when certificates already exist. With no registered data
        // it stays hidden.
        showingPanel = certificatesData!=null && !certificatesData.getAvailableCertificatesList().isEmpty();

        showPanel(showingPanel);

        locatorTextField.setOnKeyTyped(event -> {
            activateButton.setDisable(isAnyFieldEmpty());
            if (locatorTextField.getText().isEmpty()) {
                // With an empty locator the light italic font is used, and typed text switches to
                // extra bold; clearData restores the italic one.
                locatorTextField.setFont(Font.font("Open Sans Light Italic", 19));
            } else {
                locatorTextField.setFont(Font.font("Open Sans Extrabold", 19));
            }
            
            // The text is read here on the FX thread, before the check is handed to a worker
            // thread.
            String locator = locatorTextField.getText();
    		this.service.execute(() -> {
    			try {
                    boolean hasSMSPAss = this.smsRequiredService.isSMSPasswordRequired(locator);
                    Platform.runLater(() -> {
                        showSms(hasSMSPAss);
                        // Rechecked after showSms because isAnyFieldEmpty only counts visible
                        // fields, so showing an empty SMS field disables activation again.
                        activateButton.setDisable(isAnyFieldEmpty());
                    });
    			} catch (Exception e) {
                    log.error("error comprobando si requiere SMS", e);
                    Platform.runLater(() -> {
    					MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(),
    							"ERR_CERT_CREATOR_CONNECTION", Alert.AlertType.ERROR);
    				});
    			}
    		});
        });

        // Each URL is stored as the tooltip text, and the link handler reads it back from there.
        ANFHyperlink.setTooltip(new Tooltip(ResourceBundleManager.getApplicationBundle().getString("anfURL")));
        ANFHyperlink.setOnAction(event -> showDocument(ANFHyperlink.getTooltip().getText()));

        TrustHyperlink.setTooltip(new Tooltip(ResourceBundleManager.getApplicationBundle().getString("secureURL")));
        TrustHyperlink.setOnAction(event -> showDocument(TrustHyperlink.getTooltip().getText()));
        
        
        esLocalButton.setOnAction(event -> changeLanguage("es"));
        frLocalButton.setOnAction(event -> changeLanguage("fr"));
        catLocalButton.setOnAction(event -> changeLanguage("ca"));
        itLocalButton.setOnAction(event -> changeLanguage("it"));
        enLocalButton.setOnAction(event -> changeLanguage("en"));
        deLocalButton.setOnAction(event -> changeLanguage("de"));

        minimizeButton.setOnAction(event -> minimize());

        closeButton.setOnAction(event -> close());

        panelButton.setOnAction(event -> showHidePanel());
        
        // Deferred, so the content view is loaded and attached only after init has returned.
        Platform.runLater(() -> {
            ViewInfo<? extends AbstractController> contentView = viewProvider.apply(ContentController.class);
            this.contentController = (ContentController) contentView.getController();

            contentPane.getChildren().add(contentView.getView());
            
		});

        
        
        emailSkin = new PasswordFieldSkin(emailPasswordField);
        emailPasswordField.setSkin(emailSkin);

        smsSkin = new PasswordFieldSkin(smsPasswordField);
        smsPasswordField.setSkin(smsSkin);

        hideMailPassword.setOnAction(event -> {
            emailSkin.setShowText(!emailSkin.isShowText());
            emailPasswordField.setText(emailPasswordField.getText());
            updateHideButtonIcon(emailSkin, hideMailPassword);
        });

        hideSmsPassword.setOnAction(event -> {
            smsSkin.setShowText(!smsSkin.isShowText());
            smsPasswordField.setText(smsPasswordField.getText());
            updateHideButtonIcon(smsSkin, hideSmsPassword);
        });



        // The SMS field starts hidden and stays hidden until a locator check reports that an SMS
        // code is required.
        showSms(false);
        smsPasswordField.setOnKeyReleased(this::checkFields);
        emailPasswordField.setOnKeyReleased(this::checkFields);

        smsPasswordField.setEditable(true);
        smsPasswordField.setDisable(false);

        activateButton.setOnAction(this::activateCertificateAction);

    }

    /**
     * Disables the button and shows progress, then downloads the request on a background thread.
     * The finally block restores both whether the download succeeds or fails. The fields are
     * trimmed, and CertAuthData takes them in the order locator, SMS code, email code.
     */
    public void activateCertificateAction(ActionEvent e) {
        activateButton.setDisable(true);
        this.showProgress(true);

        CertAuthData userLogin = new CertAuthData(locatorTextField.getText().trim(), smsPasswordField.getText().trim(),
                emailPasswordField.getText().trim());
    	this.service.execute(() -> {
    		Thread requestThread = new Thread(() -> {
        		// Registered before the download starts, so the credentials stay in the context
        		// even when buildRequest throws.
        		context.register("USER_LOGIN_DATA", userLogin);

        		try {
            		CertRequestData certRequestData = this.requestDownloader.buildRequest(userLogin);
        			// If no data is registered under this key, the call below throws inside the
        			// try, and the user sees the error dialog.
        			AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
                    certificatesData.setActiveCertRequest(certRequestData);
            		Platform.runLater(() -> {
                        contentController.setContent(RequestDataController.class);
                        // This only opens the panel; an already open panel is left as it is.
                        if (!showingPanel)
                        	showHidePanel();
            		});
            	} catch (Exception ex) {
            	    log.error("error descargando la solicitud", ex);
	                Platform.runLater(() -> {
	                	
	                	// By default the header key is "downloadError" and the body is the
	                	// exception message. If the cause's message starts with "ERR", the outer
	                	// message becomes the header and the cause's message the body. For
	                	// example, outer "X" with cause "ERR_Y" gives header "X" and body "ERR_Y".
	                	String header="downloadError";
	                	String info=ex.getMessage();
	                	if (ex.getCause()!=null && ex.getCause().getMessage()!=null
	                			&& ex.getCause().getMessage().startsWith("ERR")) {
		                	header=ex.getMessage();
		                	info=ex.getCause().getMessage();
	                	}
						MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(info, header, Alert.AlertType.ERROR);
	                });    		
            	} finally {
            		Platform.runLater(() -> {
            	        activateButton.setDisable(false);
            	        this.showProgress(false);
            		});
            	}
    		});
    		
    		requestThread.start();
    	});
    }

    /**
     * Runs on key release in both password fields, so the button tracks every edit.
     */
    public void checkFields(KeyEvent e) {
        activateButton.setDisable(isAnyFieldEmpty());
    }

    private void updateHideButtonIcon(PasswordFieldSkin skin, Button button) {
    	System.out.println("updateHideButtonIcon " +skin + " " + button);
        // An open-eye icon means the text is shown, and the gray icon means it is masked.
        if (skin.isShowText()) {
            button.setGraphic(new ImageView(new Image("manager/images/eyes.png")));
        } else {
            button.setGraphic(new ImageView(new Image("manager/images/eyesGray.png")));
        }
    }

    private void showHidePanel() {
        showingPanel=!showingPanel;
        showPanel(showingPanel);
    }
    
    /**
     * The right panel and the window buttons are never visible at the same time. The button icon
     * shows the action a click would take, close or open.
     */
    private void showPanel(boolean showPanel) {
        Image image = null;
        if (showPanel) {
            image = new Image("manager/images/closePanelButton.png");
        } else {
            image = new Image("manager/images/openPanelButton.png");
        }
        rightPanel.setVisible(showPanel);
        windowButtonsBox.setVisible(!showPanel);
        panelButton.setGraphic(new ImageView(image));
    }

    private void close() {
        // Platform.exit stops the FX toolkit, and System.exit then ends the JVM even while pool
        // threads are still alive.
        Platform.exit();
        System.exit(0);
    }

    private void minimize() {
        Stage stage = (Stage) minimizeButton.getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * Hides or shows the SMS label, field and eye button together.
     */
    private void showSms(boolean hasSMSPAss) {
        smsLabel.setVisible(hasSMSPAss);
        smsPasswordField.setVisible(hasSMSPAss);
        hideSmsPassword.setVisible(hasSMSPAss);
    }

    /**
     * Does nothing for an empty link or when the desktop cannot browse. A malformed URI or an IO
     * failure is only logged. It always returns null.
     */
    private Object showDocument(String link) {

        if (!link.isEmpty()) {
            if (Desktop.isDesktopSupported()) {
                if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI(link));
                    } catch (IOException | URISyntaxException e) {
                        log.error(e);
                    }


                }
            }
        }

        return null;
    }

    /**
     * Only visible fields count. For example, locator "ABC", email "123" and a hidden, empty SMS
     * field give false, so activation is enabled. A field holding only spaces counts as filled
     * here, even though activation trims it.
     */
    private boolean isAnyFieldEmpty() {

        return (locatorTextField.getText().equalsIgnoreCase("") && locatorTextField.isVisible()) ||
                (emailPasswordField.getText().equalsIgnoreCase("") && emailPasswordField.isVisible()) ||
                (smsPasswordField.getText().equalsIgnoreCase("") && smsPasswordField.isVisible());

    }

    @Override
    public void onLoad() {
    	System.out.println("load");
    }

    /**
     * The "language" bundle entry picks the flag shown on the language menu. Any value not matched
     * below leaves the ImageView without an image.
     */
    private void setupLanguage() {
        
        String language = ResourceBundleManager.getApplicationBundle().getString("language");
        Image imageIcon = null;
        
        if(language.equalsIgnoreCase("English")) {
        	imageIcon = new Image(getClass().getResourceAsStream("/manager/images/enIcon.png"));
        }else if(language.equalsIgnoreCase("Español") || language.equalsIgnoreCase("Español")) {
            imageIcon = new Image(getClass().getResourceAsStream("/manager/images/esIcon.png"));
        }else if(language.equalsIgnoreCase("Català") || language.equalsIgnoreCase("Català")) {
        	imageIcon = new Image(getClass().getResourceAsStream("/manager/images/catIcon.png"));
        }else if(language.equalsIgnoreCase("Italiano")) {
        	imageIcon = new Image(getClass().getResourceAsStream("/manager/images/itIcon.png"));
        }else if(language.equalsIgnoreCase("Français") || language.equalsIgnoreCase("Français")) {
        	imageIcon = new Image(getClass().getResourceAsStream("/manager/images/frIcon.png"));
        }else if(language.equalsIgnoreCase("Deutsch")) {
        	imageIcon = new Image(getClass().getResourceAsStream("/manager/images/deIcon.png"));
        }
        
        ImageView esIconView = new ImageView(imageIcon);
        esIconView.setFitWidth(20);
        esIconView.setFitHeight(20);
        localButton.setGraphic(esIconView);
	}


	@Override
	public StackPane rootPane() {
		return rootPane;
	}

	
	/**
	 * Resets the inputs and the placeholder font and disables activation. It does not change
	 * whether the SMS field is visible.
	 */
	public void clearData() {
        locatorTextField.setText("");
        locatorTextField.setFont(Font.font("Open Sans Light Italic", 19));
        smsPasswordField.clear();
        emailPasswordField.clear();
        activateButton.setDisable(true);
	}

}
