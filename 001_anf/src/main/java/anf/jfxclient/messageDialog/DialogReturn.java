/*
 * Carries what a dialog hands back: up to four text values, an optional flag and the ButtonType
 * that closed it. The three-argument constructor leaves value3, value4 and value5 null, and the
 * six-argument one chains to it and then fills them.
 */
package anf.jfxclient.messageDialog;

import javafx.scene.control.ButtonType;

/**
 * Values typed in a dialog and the button that closed it.
 */
public class DialogReturn {
    private String value;
    private String value2;
    private String value3;
    private String value4;
    /**
     * Boxed so that null, for an object built with the short constructor, stays distinct from
     * false; the long constructor autoboxes its primitive argument.
     */
    private Boolean value5;
    private ButtonType selectedOption;

    public DialogReturn(String value, String value2, ButtonType selectedOption) {
        this.value = value;
        this.value2 = value2;
        this.selectedOption = selectedOption;
    }

    public DialogReturn(String value, String value2, String value3, String value4, boolean value5, ButtonType selectedOption) {
        this(value, value2, selectedOption);
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    public String getValue() {
        return value;
    }

    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    public String getValue4() {
        return value4;
    }

    public Boolean getValue5() {
        return value5;
    }

    public ButtonType getSelectedOption() {
        return selectedOption;
    }
}
