/*
 * Window that announces a newer app version and offers to update now, later or cancel. init stores
 * the parameters and stage and shows the new version number. setFileVersions must come after init,
 * since it reads params to fill the labels and build the release notes. setOnUpdate wires the
 * update button to a caller-supplied action, and the later button opens the LaterController dialog
 * over this window.
 */
package com.renmetia.autoupdate.view.controller;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.text.Texts;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextArea;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateVersionController implements UpdateWindow {
	private static final Logger log = LogManager.getLogger(UpdateVersionController.class);

	@FXML
	private StackPane stackPane;

	@FXML
	private HBox mainBox;

	@FXML
	private VBox vBox;

	@FXML
	private VBox detailsBox;

	@FXML
	private ImageView icon;

	@FXML
	private Label newVersionAvailable;

	@FXML
	private Label yourVersion;

	@FXML
	private Label yourVersionValue;

	@FXML
	private Label newVersion;

	@FXML
	private Label newVersionValue;

	@FXML
	private Label updates;

	@FXML
	private JFXTextArea updateText;

	@FXML
	private JFXButton updateButton;

	@FXML
	private JFXButton cancelButton;

	@FXML
	private JFXButton laterButton;
	private UpdateParams params;
	private Stage stage;

	@Override
	public void init(UpdateParams params, AppVersion lastVersion, Stage stage) {
		this.stage = stage;
		this.params = params;
		newVersionValue.setText(lastVersion.getVersion());
	}
	
	public void setFileVersions(List<FileVersion> latestVersions) {
		// The cancel button is hidden here, though it is still wired to exit.
		cancelButton.setVisible(false);
		newVersionAvailable.setText(Texts.getText("new.version.available"));
		updates.setText(Texts.getText("updates"));
		updateButton.setText(Texts.getText("update"));
		cancelButton.setText(Texts.getText("cancel"));
		yourVersion.setText(Texts.getText("your.version"));
		newVersion.setText(Texts.getText("new.version"));

		yourVersionValue.setText(params.getVersion());
		
		cancelButton.setOnAction(this::close);
		if(latestVersions!=null && !latestVersions.isEmpty()) {			
			StringBuilder sb = new StringBuilder();
			// Sorts the caller's list in place, newest first, by reversing FileVersion's natural
			// order.
			Collections.sort(latestVersions, (f1,f2)-> f2.compareTo(f1));
			Set<String> diff = new TreeSet<String>();
			for(FileVersion fv : latestVersions) {
				String version = fv.getApp().getVersion();
				// TreeSet.add returns false for a version already seen, so each app version's
				// notes appear once even when many files share it; files at 2.1, 2.1 and 2.0 give
				// two sections.
				if(diff.add(version)) {
					sb.append(Texts.getText("version", version)).append("\n");
					sb.append(fv.getApp().getChanges()).append("\n\n");
				}
			}
			updateText.setText(sb.toString());			
		}
		laterButton.setOnAction(this::laterWindow);
	}
	
	private void close(ActionEvent e) {
		Platform.exit();
		System.exit(0);
	}

	public void setOnUpdate(Runnable onUpdate) {
		updateButton.setOnAction(e->{
			// The stage is hidden before the callback runs, so the update action starts with the
			// window already gone.
			stage.hide();
			onUpdate.run();
		});
	}
	
	private void laterWindow(ActionEvent e) {
		showLaterWindow();
	}
	private void showLaterWindow() {
		JFXDialogLayout dialogLayout = new JFXDialogLayout();
		try {
			FXMLLoader loader = new FXMLLoader();
			// later.fxml is loaded through the thread's context class loader, and its controller
			// gets the same params so the choice is written to the same config file.
			loader.setLocation(Thread.currentThread().getContextClassLoader().getResource("later.fxml"));
			Pane root = loader.load();
			LaterController help = loader.getController();
			help.init(params);
			dialogLayout.setBody(root);
			JFXDialog dialog = new JFXDialog(stackPane, dialogLayout, JFXDialog.DialogTransition.CENTER);
			dialog.setOpacity(0);
			dialog.setBackground(
					new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
			dialog.setStyle(
					"-fx-background-color: TRANSPARENT; -fx-background-radius: 25pt; -fx-border-radius: 15; ");
			dialog.show();
		} catch (IOException e) {
			// A load failure is only logged, and no dialog appears.
			log.error("error cargando fxml",e);
		}
	}
}
