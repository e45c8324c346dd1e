package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import java.text.MessageFormat;
import java.util.Calendar;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class SplashController {

	@FXML
	private Label copyRightLabel;
	
	public void init() {
        int year = Calendar.getInstance().get(Calendar.YEAR);  
        String pattern = ResourceBundleManager.getApplicationBundle().getString("copyright");
        // The year is passed as a String so MessageFormat inserts it without number grouping.
        String message = MessageFormat.format(pattern, "" + year);
        copyRightLabel.setText(message);
	}
}
