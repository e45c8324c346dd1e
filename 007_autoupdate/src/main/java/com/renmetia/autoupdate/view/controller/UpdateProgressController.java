/*
 * Progress window that follows an update run through listener callbacks and mirrors each stage in
 * the UI. onUpdateStart builds one list item per file. Later per-file callbacks find that item by
 * object identity and mark it downloading, done or failed, while the progress bar advances.
 * Callbacks may arrive off the JavaFX thread, so every label and bar change goes through ensureFx.
 * Cancelling only sets a flag, which checkStop turns into an InterruptedException; onFinishEnd or
 * onUpdateCancel then starts a countdown that exits the JVM.
 */
package com.renmetia.autoupdate.view.controller;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.model.DefaultProgressListener;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.text.Texts;
import com.renmetia.autoupdate.view.DefaultViewController;
import com.renmetia.autoupdate.view.model.FileUpdateItem;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateProgressController extends DefaultProgressListener implements UpdateWindow{
	private static final Logger log = LogManager.getLogger(UpdateProgressController.class);

	@FXML
	private StackPane stackPane;

	@FXML
	private HBox mainBox;

	@FXML
	private VBox vBox;

	@FXML
	private Label updateTitle;

	@FXML
	private ImageView icon;

	@FXML
	private Label updateFile;

	@FXML
	private ProgressIndicator progressCircle;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private JFXButton cancelButton;

	@FXML
	private JFXButton closeButton;

	@FXML
	private VBox detailsBox;

	@FXML
	private JFXButton detailsButton;

	@FXML
	private JFXListView<FileUpdateItem> fileList;

	/**
	 * Starts true so that the showDetails(null) call in init flips it and hides the file list at
	 * first.
	 */
	private boolean details = true;
	
	UpdateParams params;
	private List<FileVersion> latestVersions;
	private AppVersion lastVersion;
	/**
	 * Count of finished files, incremented inside the FX lambda that draws the bar.
	 */
	int updated=0;
	List<FileUpdateItem> items;
	private boolean cancelRequested = false;

	public UpdateProgressController() {
		super(new DefaultViewController());
	}
	@Override
	public void init(UpdateParams params, AppVersion lastVersion, Stage stage) {
		this.params =params;
		this.lastVersion = lastVersion;
		showDetails(null);
		detailsButton.setOnAction(this::showDetails);
		cancelButton.setOnAction(this::cancel);
		closeButton.setOnAction(this::close);
		ensureFx(() -> {
			cancelButton.setText(Texts.getText("cancel"));
			updateFile.setText("");
			updateTitle.setText(Texts.getText("updating.app",params.getAppName(), params.getVersion(), lastVersion.getVersion()));
			detailsButton.setText(Texts.getText("details.show"));
			progressBar.setProgress(0);
		});
	}

	private void close(ActionEvent e) {
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Does not stop anything directly; the run sees the flag on its next checkStop call.
	 */
	private void cancel(ActionEvent e) {
		log.info("cancel requested");
		cancelRequested = true;
		cancelButton.setDisable(true);
	}

	private void showDetails(ActionEvent event) {
		if(details) {
			detailsButton.setText(Texts.getText("details.show"));
			details = false;
			fileList.setVisible(false);
			// Max and preferred height are zeroed along with visibility so the hidden list takes
			// no room in the layout; 200 restores it.
			fileList.setMaxHeight(0);
			fileList.setPrefHeight(0);
		}
		else {
			fileList.setVisible(true);
			fileList.setMaxHeight(200);
			fileList.setPrefHeight(200);
			detailsButton.setText(Texts.getText("details.hide"));
			details = true;
		}
	}
	
	@Override
	public boolean checkStop() throws InterruptedException {
		log.info("cancel requested: {}", cancelRequested);
		if(cancelRequested) {
			throw new InterruptedException();
		}
		return cancelRequested;
	}
	@Override
	public void onUpdateStart(List<FileVersion> latestVersions) {
		this.latestVersions = latestVersions;
		// Must run before any per-file callback, since find reads items. The list from toList
		// cannot be modified.
		items = this.latestVersions.stream().map(FileUpdateItem::new).toList();
		ensureFx(()-> {
			fileList.getItems().addAll(items);
		});
	}
	@Override
	public void onUpdateFileStart(FileVersion fv) {
		super.onUpdateFileStart(fv);
		FileUpdateItem item = find(fv);
		if(item!=null) {
			item.setDownloading();
		}
		ensureFx(()->{
			updateFile.setText(Texts.getText("updating.file", fv.getPath()));
		});
	}
	@Override
	public void onUpdateFile(FileVersion appFile) {
		super.onUpdateFile(appFile);
		FileUpdateItem item = find(appFile);
		if(item!=null) {
			item.setSuccess();
		}
		// With 4 files, the third call sets the bar to 3 / 4 = 0.75; the guard keeps an empty list
		// from dividing by zero.
		if (!latestVersions.isEmpty()) {
			ensureFx(()->{
				progressBar.setProgress((double) ++updated / latestVersions.size());	
			});
		}
		
	}
	
	@Override
	public boolean onDeleteFileError(File appFile, FileVersion version) {
		FileUpdateItem item = find(version);
		if(item!=null) {
			ensureFx(()->{
				item.setError("ERR_DELETE_FILE");
			});
		}
		return super.onDeleteFileError(appFile, version);
	}
	
	@Override
	public boolean onUpdateFileError(FileVersion appFile, Exception e) {
		FileUpdateItem item = find(appFile);
		if(item!=null) {
			ensureFx(()->{
				item.setError(e.getLocalizedMessage());
			});
		}
		return super.onUpdateFileError(appFile, e);
	}
	@Override
	public void onBackupStart() {
		super.onBackupStart();
		ensureFx(()-> {
			// A negative progress shows the bar as indeterminate while the backup has no
			// measurable progress.
			progressBar.setProgress(-1);
			updateFile.setText(Texts.getText("backup.start"));
		});
	}
	@Override
	public void onBackupEnd() {
		super.onBackupEnd();
		ensureFx(()-> {
			progressBar.setProgress(0);
			updateFile.setText(Texts.getText("update.start"));
		});
	}
	@Override
	public void onRestoreStart() {
		super.onRestoreStart();
		ensureFx(()-> {
			progressBar.setProgress(-1);
			updateFile.setText(Texts.getText("restore.start"));
		});
	}
	@Override
	public void onRestoreEnd() {
		super.onRestoreEnd();
		ensureFx(()-> {
			progressBar.setProgress(1d);
		});
	}

	@Override
	public void onUpdateSuccess(List<File> updatedFiles) {
		super.onUpdateSuccess(updatedFiles);
		ensureFx(() -> {
			// Fills the bar when every listed file was updated, otherwise shows the share done;
			// for example, 2 of 5 gives 0.4.
			if (updatedFiles.size() == latestVersions.size()) {
				progressBar.setProgress(1d);
			}
			else if (!latestVersions.isEmpty()) {
				progressBar.setProgress((double)updatedFiles.size() / latestVersions.size());
			}
		});
	}
	@Override
	public void onFinishEnd(boolean success) {
		super.onFinishEnd(success);
		// The cancel button becomes the close button and is re-enabled, because cancel may have
		// disabled it.
		cancelButton.setDisable(false);
		cancelButton.setOnAction(this::close);
		// A cancel request outranks the success flag when picking the finish text key.
		updateStatus(Texts.getText("update.finish."+ (cancelRequested?"cancel":success?"ok":"error")));
		// Shows the new version's name after success, and the installed app's name and version
		// otherwise.
		String title = success ? lastVersion.getName()+" - "+lastVersion.getVersion() : params.getAppName()+" - "+params.getVersion();
		ensureFx(()-> {
			updateTitle.setText(title);
			startCloseAnimation();
		});
	}
	private void startCloseAnimation() {
		String closeText = Texts.getText("close");
		cancelButton.setText(closeText);
		// Runs on its own thread so the waits do not block the UI. It waits 15 s with details
		// shown or 1 s without, counts 3-2-1 on the button one second apart, waits one more
		// second, then exits: about 19 s or 5 s in total. Interrupts are ignored.
		Executors.newSingleThreadExecutor().execute(() -> {
			try { Thread.sleep(details ? 15000 : 1000); } catch(InterruptedException e) {}
			for(int i =3; i>0;i--) {
				try { Thread.sleep(1000); } catch(InterruptedException e) {}
				int count = i;
				ensureFx(() ->{
					cancelButton.setText(closeText+" ("+count+")");
				});				
			}
			try { Thread.sleep(1000); } catch(InterruptedException e) {}
			close(null);
		});
	}
	
	@Override
	public void onUpdateCancel() {
		super.onUpdateCancel();
		ensureFx(() -> {
			updateTitle.setText(Texts.getText("update.cancel"));
			updateFile.setText("");
			startCloseAnimation();
		});
	}
	
	public void updateStatus(String text) {
		ensureFx(() -> updateFile.setText(text));
	}

	/**
	 * Runs the change directly when already on the JavaFX thread, and queues it with
	 * Platform.runLater from any other thread.
	 */
	private void ensureFx(Runnable run) {
		if (Platform.isFxApplicationThread()) {
			run.run();
		}
		else {
			Platform.runLater(run);
		}
	}
	private FileUpdateItem find(FileVersion appFile) {
		// Matches by reference, so callbacks must pass the same FileVersion instances given to
		// onUpdateStart. An unknown file yields null, which callers skip.
		return items.stream().filter(i -> i.getFile() == appFile).findFirst().orElse(null);
	}
	
}
