package com.renmetia.cryptotoken.ui.keyboard.keys;

import com.jfoenix.controls.JFXButton;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * Primera implementación de teclas simples a partir de
 * un dibujo, pero sin sacar partido al uso de {@link javafx.scene.image.PixelReader}
 * para dibujar imagenes con gradientes.
 * Se le atribuye a estas teclas el uso de las siguientes propiedades:
 * -	Dispone de un {@link KeyController} asociado.
 * -	Su acción puede definirse por el uso del método
 * 		{@link GenericKey#setAction(javafx.event.EventHandler)}
 */
public class GenericKey {
    /** Sprite de la letra */
	protected JFXButton button;

	/** Recurso de la imagen que se usará de base */
    protected Image image;

	/** Estilo del actionButton */
	String btnStyle = "-fx-background-radius: 15pt; -fx-border-radius: 15; -fx-border-color: transparent; ";
    
    /** Controlador de acciones para la tecla */
    protected KeyController controller;
	
	
    /**
     * @param resource ruta de imagen base
     */
	public GenericKey(String resource) {
    	button = new JFXButton();
    	button.setStyle(btnStyle);
   		button.setRipplerFill(Color.valueOf("#eeeeee"));
   		
    	// Subclasses that override updateImage run here, before their own fields are assigned.
    	updateImage(resource);
	}
    
	/**
	 * @param controller
	 */
    public void setController(KeyController controller) {
    	this.controller = controller;
    }
    
    /**
     * Reescritura de la acción del botón.
     * Útil para complementar la acción con un {@link EventHandler}
     * o para redefinirla en caso de cargarse sin controlador.
     * 
     * @param handler
     * @see GenericKey#setController(KeyController)
     */
    public void setAction(EventHandler<ActionEvent> handler) {
    	// Replaces any handler set earlier, because the button keeps only one action handler.
    	button.setOnAction(handler);
    }
    
    /**
     * @see ExtendedKey#updateImage(String)
     */
    public void updateImage(String resource) {
    	
    	System.out.println("cargando recurso de imagen " + resource);
		// The path is relative to the classpath root and has no leading slash.
		image = new Image(GenericKey.class.getClassLoader().getResourceAsStream(resource));
		double width = image.getWidth();
		double height = image.getHeight();
		// The button takes the full image size; ExtendedKey narrows it to one slice afterwards.
		setWidth(width);
		setHeight(height);
    }
    
    
    /**
	 * @param height Alto de la imagen-botón.
	 */
	protected void setHeight(double height) {
		// Min, pref and max are all set so no layout can stretch or squeeze the key away from the
		// slice size.
		button.setMinHeight(height);
		button.setPrefHeight(height);
		button.setMaxHeight(height);
	}
	
	/**
	 * @param width Ancho de la imagen-botón.
	 */
	protected void setWidth(double width) {
		button.setMinWidth(width);
		button.setPrefWidth(width);
		button.setMaxWidth(width);
	}
	
	/**
	 * @return Ancho de la imagen-botón.
	 */
	protected double getWidth() {
		// The crop in ExtendedKey.update reads the pref size, not the rendered size.
		return button.getPrefWidth();
	}
	
	/**
	 * @return Alto de la imagen-botón.
	 */
	protected double getHeight() {
		return button.getPrefHeight();
	}
	
	/**
	 * @return Botón del componente.
	 */
	public JFXButton getButton() {
		return button;
	}
	
	/**
	 * @return Image de la imagen base.
	 */
	public Image getImage() {
		return image;
	}
}
