/*
 * Text-field skin that shows a password field's text in clear when showText is set, or when the
 * field is a CustomPasswordField reporting it is not masked; otherwise it masks the text as the
 * base skin does.
 */
package com.renmetia.certmanager.ui.utils;

import anf.jfxclient.controllers.visualComponents.CustomPasswordField;

import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;

public class PasswordFieldSkin extends TextFieldSkin {
    public static final char BULLET = '\u2022';

    /**
     * Off by default, so text stays masked until setShowText(true) is called.
     */
    private boolean showText = false;

    public PasswordFieldSkin(PasswordField passwordField) {
        super(passwordField);
    }

    @Override
    protected String maskText(String txt) {
        TextField textField = (TextField) getSkinnable();
        int n = textField.getLength();
        StringBuilder passwordBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            passwordBuilder.append(BULLET);
        }

        if (showText || (textField instanceof CustomPasswordField && !((CustomPasswordField) textField).isMasked())) {
            return txt;
        }
        return super.maskText(txt);
    }

    public void setShowText(boolean showText){
        this.showText = showText;
    }

    public boolean isShowText(){
        return showText;
    }
}
