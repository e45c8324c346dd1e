/*
 * Shows JavaFX alert dialogs for plain, error and yes/no confirmation messages. Calls made on the
 * FX application thread open the dialog at once. Calls from other threads pass through a
 * single-thread executor into Platform.runLater. Only confirmations then block the caller until
 * the user answers. Dialog titles come from the "update" texts, except error dialogs.
 */
package com.renmetia.autoupdate.view;

import com.renmetia.autoupdate.model.MessageController;
import com.renmetia.autoupdate.text.Texts;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class DefaultViewController implements MessageController {
	/**
	 * The answers are compared by identity with these instances (show==yes), so the same instances
	 * must be used to build each Alert.
	 */
	private final ButtonType yes = new ButtonType("SI", ButtonBar.ButtonData.YES);
	private final ButtonType no = new ButtonType("NO", ButtonBar.ButtonData.NO);
	private final ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);

	/**
	 * This worker only hands dialogs to runLater. It never shows them itself.
	 */
	private ExecutorService single = Executors.newSingleThreadExecutor();
	   
	  public DefaultViewController() {
		  
	  }
	  

	  @Override
	  public void showMessage(String message) {
		  AlertType type = AlertType.INFORMATION;
		  //FIXME: debería mostrarse algún mensaje si no existe bundle
		  showMessage(message, type, Texts.getText("error.title"), b -> {});
	  }

	  @Override
	  public boolean  showConfirmMessage(String message, AlertType type) {
		  return showConfirmMessage(message, null, type);
	  }
	  
	  @Override
	  public boolean showConfirmMessage(String message, Throwable error, AlertType type) {
	      
	      if (Platform.isFxApplicationThread()) {
	    	  // On the FX thread, showAndWait runs a nested event loop, so the dialog can be
	    	  // opened and answered directly.
	    	  ButtonType show = showConfirm(message, error, type);

	    	  return show==yes;
	        } else {
	            // Off the FX thread, the latch blocks the caller until the dialog closes. The
	            // result is set before countDown, so get() sees the user's answer.
	            AtomicBoolean result = new AtomicBoolean();
	            CountDownLatch latch = new CountDownLatch(1);
                single.execute(() -> Platform.runLater(() -> {
                    ButtonType show = showConfirm(message, error, type);
                    result.set(show==yes);
                    latch.countDown();
                }));
                 
	            try {
					latch.await();
				} catch (InterruptedException e) {
					// An interrupted wait is treated as a "no".
					return false;
				}

	            return result.get();
	        }
	  }

	  private ButtonType showConfirm(String message, Throwable error, AlertType type) {
      	//FIXME: debería mostrarse algún mensaje si no existe bundle
    	  String title = Texts.getText("confirm.title");
        Alert alert = new Alert(type, null, yes, no);
        alert.setTitle(title);
        if(error!=null)
        	alert.setContentText(error.getLocalizedMessage());

        alert.setHeaderText(message);
        Optional<ButtonType> result = alert.showAndWait();

        // Closing the dialog without pressing a button counts as "no", so the confirmation returns
        // false.
        return result.orElse(no);
    }

	  /**
	   * Unlike a confirmation, a caller on another thread does not wait here. It returns before
	   * the dialog is shown.
	   */
	  private void showMessage(String message, AlertType type, String title, Consumer<ButtonType> button) {
	      
	      if (Platform.isFxApplicationThread()) {
	    	  show(message, type, title, button);
	        } else {
                single.execute(() -> Platform.runLater(() -> {
                    show(message, type, title, button);
                }));
	        }
	  }
	  
	  private void show(String message, AlertType type, String title, Consumer<ButtonType> button) {
		  
	        Optional<ButtonType> result = getAlertResult(message, type, title);
	        // The consumer gets null when the dialog is closed without pressing OK.
	        button.accept(result.orElse(null));
	  }


		private Optional<ButtonType> getAlertResult(String message, AlertType type, String title) {
			Alert alert = new Alert(type, null, ok);
	        alert.setTitle(title);
	        alert.setHeaderText(message);
	        Optional<ButtonType> result = alert.showAndWait();
			return result;
		}



	  @Override
	  public void showErrorMessage(String message, Throwable error) {
		  AlertType type = AlertType.ERROR;
		  // The title is a fixed literal here, while the other dialogs take theirs from the
		  // "update" texts.
		  String title = "Error";

		  showMessage(message, type, title, b -> {});
	  }
	}
