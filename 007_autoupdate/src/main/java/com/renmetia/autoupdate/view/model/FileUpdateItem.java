/*
 * Shows one file of an update as a label with the file's path as its text and a 20×20 icon for its
 * state. The first icon follows the file's action (add, delete or update), and callers then switch
 * it to downloading, success or error as the work goes on. Graphic and tooltip changes may be
 * called from any thread; off the JavaFX application thread they are posted through
 * Platform.runLater.
 */
package com.renmetia.autoupdate.view.model;

import com.renmetia.autoupdate.client.model.FileAction;
import com.renmetia.autoupdate.client.model.FileVersion;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class FileUpdateItem extends Label{

	/**
	 * Each icon is loaded once per class from the context class loader, scaled to fit 20×20 with
	 * its aspect ratio kept and smooth filtering on, then shared by all items.
	 */
	static final Image delete = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/delete.png"), 20,20, true, true);
	static final Image add = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/add.png"), 20,20, true, true);
	static final Image update = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/update.png"), 20,20, true, true);
	static final Image success = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/success.png"), 20,20, true, true);
	static final Image error = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/error.png"), 20,20, true, true);
	static final Image downloading = new javafx.scene.image.Image(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/renmetia/autoupdate/client/images/downloading.png"), 20,20, true, true);
	private FileVersion file;
	public FileUpdateItem( FileVersion file ) {
		super(file.getPath());
		this.file = file;
		// setStatus needs file.getAction() to be non-null, since a switch on a null enum throws a
		// NullPointerException.
		setStatus(file.getAction());
	}

	public FileVersion getFile() {
		return file;
	}
	private void setStatus(FileAction action){
		switch(action){
		case ADD:
			setImage(add); break;
		case DELETE:
			setImage(delete); break;
		case UPDATE:
			setImage(update); break;
		// Any other action leaves the label with no graphic.
		default: break;
		}
	}
	
	public void setSuccess(){
		setImage(success);
	}
	
	/**
	 * The message is shown as a tooltip, so the user sees the failure reason when hovering over
	 * the item.
	 */
	public void setError(String msg){
		setImage(error);
		if(Platform.isFxApplicationThread())
			setTooltip(new Tooltip(msg));
		else Platform.runLater(()->{
			setTooltip(new Tooltip(msg));
		});
	}
	
	public void setDownloading(){
		setImage(downloading);
	}
	
	/**
	 * A fresh ImageView is made on each call because a JavaFX node can have only one parent, while
	 * the Image itself is shared.
	 */
	private void setImage(Image img){
		if(Platform.isFxApplicationThread())
			setGraphic(new ImageView(img));
		else Platform.runLater(()->{
			setGraphic(new ImageView(img));
		});
	}

	
	
}
