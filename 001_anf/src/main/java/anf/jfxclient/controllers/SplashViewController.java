package anf.jfxclient.controllers;

import anf.jfxclient.JFXClientMain;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplashViewController implements Initializable {
	private static final Logger log = LogManager.getLogger(SplashViewController.class);

	@FXML
	ImageView splashImageView;
	@FXML
	Label copyRightLabel;


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		    
		int year = Calendar.getInstance().get(Calendar.YEAR);		
		
		String pattern = ResourceBundleManager.getApplicationBundle().getString("copyright");		
		
		// Passing the year as a string keeps MessageFormat from applying number grouping. As a
		// number, 12345 would become "12,345".
		String message = MessageFormat.format(pattern, year+"");
		
		copyRightLabel.setText(message);
 
		FadeTransition transition = new FadeTransition(Duration.millis(2000), splashImageView);
		transition.setFromValue(0.5);
		transition.setToValue(1.0);
		// The finish handler is attached after play() and still fires, because the transition only
		// ends two seconds later.
		transition.play();
		
		// waitStart runs on an executor thread so the FX thread stays free. The window work is
		// then handed back to the FX thread with runLater.
		transition.setOnFinished(event -> Executors.newSingleThreadExecutor().execute(() -> {
			JFXClientMain.waitStart();
			
			Platform.runLater(() -> {
				try
				{
					log.info("main window show");
					JFXClientMain.show();
				}
				catch (Exception e)
				{
					// If showing the main window fails, the error is logged and the splash is
					// still hidden.
					Log4jFacade.logException(SplashViewController.class, e.getMessage(), e);
				}
				
				log.info("splash window hide");
				
				Stage window = (Stage) splashImageView.getScene().getWindow();
				window.hide();
				
				log.info("splash window hide ok");
			});
		}));
	}
}
