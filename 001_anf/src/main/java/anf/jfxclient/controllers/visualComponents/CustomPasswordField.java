/*
 * Password field carrying a plain masked flag, which UnmaskedPasswordField toggles and hands,
 * together with the field, to its custom skin.
 */
package anf.jfxclient.controllers.visualComponents;

import javafx.scene.control.PasswordField;

public class CustomPasswordField extends PasswordField {
    private boolean isMasked;

    public boolean isMasked() {
        return isMasked;
    }

    public void setMasked(boolean masked) {
        isMasked = masked;
    }
}
