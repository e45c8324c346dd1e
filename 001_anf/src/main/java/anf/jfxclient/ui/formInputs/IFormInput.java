/*
 * Contract for a form element: build its pane and attach listeners.
 */
package anf.jfxclient.ui.formInputs;

import javafx.scene.control.TitledPane;

public interface IFormInput {
    TitledPane getFormInput();
    void configureEvents();
}
