package anf.jfxclient.controllers.shared;

import anf.jfxclient.controllers.viewController.ViewControllerImpl;

import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.util.List;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

/**
 * Controller class for the main window system buttons (top right of the screen).
 * <p>
 * Manages the close actions of the whole system and also, send the main window
 * to minimize.
 * 
 * @see ViewControllerImpl
 * 
 */
@ViewController(value = "/anf/jfxclient/views/shared/view_window_buttons.fxml")
public class WindowButtonsController extends ViewControllerImpl {
	// FXML BEANS -------------------------------------------------------------
	@FXML
	@ActionTrigger("closeSystemAction")
	private JFXButton closeButton;
	
	@FXML
	private MaterialDesignIconView closeIcon;
	
	@FXML
	@ActionTrigger("minimizeSystemAction")
	private JFXButton minimizeButton;
	
	@FXML
	private Label minimizeLabel;

	// FXML COMPONENT METHODS ----------------------------------------------
	/**
	 * Controller initializer, configures the minimize button to not get focus.
	 */
	
	@PostConstruct
	public void init() {
		
			//minimize button
			minimizeButton.setFocusTraversable(false);
	}
	
	/**
	 * Prints the running threads and closes the window; the application exits
	 * when no other registered application thread remains, otherwise the main
	 * thread entry is removed from the registered list.
	 */
	@ActionMethod("closeSystemAction")
	public void closeSystemAction() {
		// Diagnostic output only; it does not affect the shutdown decision.
		System.out.println(Thread.currentThread().getId());
        System.out.println(Thread.activeCount());
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        for (Thread thread : threadSet) {
            System.out.println("FINISH THREADS " + thread.getName());
          }
		 // The window is closed first; whether the JVM exits is decided after.
		 Stage stage = (Stage) closeButton.getScene().getWindow();
		 stage.close();
		 
		List<String> threads = (List<String>) 
				this.context.getRegisteredObject("APP_THREADS");
		// APP_THREADS holds thread names; the process exits only when none remain or "main" is the
		// last one.
		if (threads.isEmpty() || (threads.size() == 1 
				&& threads.get(0).equalsIgnoreCase("main"))) {
			  System.exit(0);
		} else {
			// In this branch the list must contain a "main" entry, matched case-insensitively;
			// get() throws when none matches.
			String mainThread = threads.stream()
					.filter(x -> x.equalsIgnoreCase("main"))
					.findFirst().get();
			// Only that one entry is removed; the process keeps running for the names still
			// listed.
			threads.remove(mainThread);
			
		}
		 
	}

	/**
	 * Minimize the main window.
	 */
	@ActionMethod("minimizeSystemAction")
	public void minimizeSystemAction() {
		Stage stage = (Stage) minimizeButton.getScene().getWindow();
        stage.setIconified(true);
	}
	
	
	@ActionMethod("changeButtonsColorAction")
	public void changeButtonsColorAction() {
		// WINDOW_BUTTON_ACTION must be registered before this fires; any value other than OPEN or
		// CLOSE leaves the colours unchanged.
		String action = (String) context.getRegisteredObject("WINDOW_BUTTON_ACTION");
		if (action.equals("OPEN")) {
			// OPEN turns the icons grey and CLOSE turns them white.
			closeIcon.setFill(Color.web("#8e8e8e"));
			minimizeLabel.setTextFill(Color.web("#8e8e8e"));
		} else if (action.equals("CLOSE")){
			closeIcon.setFill(Color.WHITE);
			minimizeLabel.setTextFill(Color.WHITE);
		}
	}
}
