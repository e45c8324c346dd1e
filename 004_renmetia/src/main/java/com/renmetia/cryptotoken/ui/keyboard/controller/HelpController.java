/*
 * Fills a help dialog's FXML-injected controls with the given text and a localized accept label,
 * and makes the scroll pane and text area transparent and borderless so only the text shows. The
 * fields must be injected before init runs, because init dereferences each of them. The getters
 * and setters let callers read or replace those controls.
 */
package com.renmetia.cryptotoken.ui.keyboard.controller;

import com.renmetia.cryptotoken.ui.keyboard.KeyBoardLang;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXScrollPane;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class HelpController {

    @FXML
    private GridPane grid;

    @FXML
    private JFXScrollPane scroll;

    @FXML
    private TextArea text;

    @FXML
    private JFXButton acceptBtn;

    /**
     * Rounded cyan background with white text, applied to the accept button in init.
     */
    String enabledBtnStyle = "-fx-background-radius: 15pt; -fx-border-radius: 15; -fx-border-color: transparent; -fx-background-color: #00B9DF; -fx-text-fill: white";


    /**
     * The bundle is looked up with the key "accept" for the button label.
     */
    public void init(String text, KeyBoardLang bundle) {

        this.text.setText(text);

        scroll.setBorder(null);
        this.text.setBorder(null);
        scroll.setStyle("-fx-background-color:transparent; -fx-border-color:transparent;");
        this.text.setStyle("-fx-background-color:transparent; -fx-border-color:transparent;");

        //Set Accept Button text
        acceptBtn.setText(bundle.getString("accept"));
        acceptBtn.setStyle(enabledBtnStyle);
        // A null family selects the platform's default font, at semi-bold weight and size 16.
        Font regularFont = Font.font(null, FontWeight.SEMI_BOLD, 16);
        this.text.setFont(regularFont);

    }


    public GridPane getGrid() {
        return grid;
    }

    public void setGrid(GridPane grid) {
        this.grid = grid;
    }

    public JFXScrollPane getScroll() {
        return scroll;
    }

    public void setScroll(JFXScrollPane scroll) {
        this.scroll = scroll;
    }

    public TextArea getText() {
        return text;
    }

    public void setText(TextArea text) {
        this.text = text;
    }

    public JFXButton getAcceptBtn() {
        return acceptBtn;
    }

    public void setAcceptBtn(JFXButton acceptBtn) {
        this.acceptBtn = acceptBtn;
    }
}
