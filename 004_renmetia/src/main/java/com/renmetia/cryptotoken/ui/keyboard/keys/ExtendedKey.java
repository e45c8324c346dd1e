package com.renmetia.cryptotoken.ui.keyboard.keys;

import javafx.geometry.Point2D;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * ExtendedKeys permiten una forma de diseño de teclas que consiste en pintar 
 * distintos recortes de la imagen base para obtener un efecto de cambio de estado.
 * Funciona como un carrusel, volviendo al primer hueco cuando se supera
 * el último. Se mueve en X por defecto, para modificar el eje se debe cambiar
 * el valor de una bandera interna llamada {@link ExtendedKey#xtranslation}.
 */
public class ExtendedKey extends GenericKey {
	
	/** Número de rodajas en horizontal la imagen de spritesheet */
	protected int xpositions;
	/** Número de rodajas en vertical la imagen de spritesheet */
	protected int ypositions;
	/** Hueco activo en el eje X del spritesheet */
	protected int xpos = 0;
	/** Hueco activo en el eje Y del spritesheet */
	protected int ypos = 0;
	
	/** Si se desplaza la imagen sobre el eje X o Y */
	protected boolean xtranslation = true;
	
	
	/**
	 * @param resource Ruta al recurso de imagen de spritesheet de la tecla.
	 * @param xpositions Número de rodajas en horizontal del spritesheet.
	 * @param ypositions Número de rodajas en vertical del spritesheet.
	 */
	public ExtendedKey(String resource, int xpositions, int ypositions) {
		// GenericKey's constructor loads the image and sets the full image size before the slice
		// counts below are stored.
		super(resource);
		this.xpositions = xpositions;
		this.ypositions = ypositions;
		// Each key shows one slice, so a 150 px wide sheet with 3 columns gives a 50 px key. Width
		// and height must be set before translate, because update crops by them.
		setWidth(image.getWidth() / xpositions);
		setHeight(image.getHeight() / ypositions);
		
		getButton().setContentDisplay(ContentDisplay.CENTER);
		getButton().setWrapText(false);
		getButton().setEllipsisString("");
		
		getButton().setFont(Font.font(Font.getDefault().getFamily(), 
				FontWeight.BOLD, Font.getDefault().getSize()));
		getButton().setTextFill(Color.web("#535353"));
		
		// Starts on slot (0,0), the top-left slice.
		translate(xpos, ypos);
		update();

		// hueco 0: normal, 1: ratón por encima, 2: pulsado
		
		button.setOnMouseEntered(event -> {
			if (xtranslation)
				translateX(1);
			else 
				translateY(1);
		});
		
		button.setOnMouseExited(event -> {
			if (xtranslation)
				translateX(0);
			else 
				translateY(0);
			
		});
		
		button.setOnMousePressed(event -> {
			if (xtranslation)
				translateX(2);
			else 
				translateY(2);
		});
		
		button.setOnMouseReleased(event -> {
			// A release outside the button returns to the normal slot instead of the mouse-over
			// one.
			if (button.contains(new Point2D(event.getX(), event.getY()))) {
				if (xtranslation)
					translateX(1);
				else 
					translateY(1);
			}
			else {
				if (xtranslation)
					translateX(0);
				else 
					translateY(0);
			}
		});
		
	}

	/**
	 * Cambia el texto de la tecla y su fuente para que
	 * se redimensione a medida que imprime más caracteres.
	 * @param text
	 */
	public void setText(String text) {
		getButton().setText(text);
		
		double withFontScaleFactor = 1.3;
		// Shrinks the font as the text grows: width 50 and 10 characters give 1.3*50/10 = 6.5, and
		// the size never exceeds the default. Empty text divides by zero to infinity, so the
		// default size is used.
		double size = Math.min(withFontScaleFactor*(getButton().getPrefWidth())/text.length(), 
				Font.getDefault().getSize());
		
		getButton().setFont(Font.font(Font.getDefault().getFamily(), 
				FontWeight.BOLD, size));
	}
	
	
	/**
	 * Carga una nueva imagen y ajusta el tamaño del botón al de una rodaja del spritesheet.
	 */
	@Override
	public void updateImage(String resource) {
		super.updateImage(resource);
		// xpositions and ypositions are still 0 when GenericKey's constructor calls this, so the
		// guards keep the full image size until ExtendedKey's constructor divides it.
		if (xpositions > 0)
			setWidth(image.getWidth()/xpositions);
		if (ypositions > 0)
			setHeight(image.getHeight()/ypositions);
	}
	
	/**
	 * @param pos Hueco que se mostrará en el eje X del spritesheet.
	 */
	public void translateX(int pos) {
 		// The modulo wraps the slot: with 3 columns, 4 shows slot 1.
 		this.xpos = pos % xpositions;
 		update();
	}
	
	/**
	 * @param pos Hueco que se mostrará en el eje Y del spritesheet.
	 */
	public void translateY(int pos) {
 		this.ypos = pos % ypositions;
 		update();
	}
	
	/**
	 * @param xpos Hueco que se mostrará en el eje X del spritesheet.
	 * @param ypos Hueco que se mostrará en el eje Y del spritesheet.
	 */
	public void translate(int xpos, int ypos) {
		this.xpos = xpos % xpositions;
 		this.ypos = ypos % ypositions;
 		update();
	}
	
	
	/**
	 * Actualiza el spritesheet al hueco seleccionado.
	 */
	protected void update() {
		// posiciones 0 -> left top button (default)
		PixelReader reader = image.getPixelReader();
 		// Crops the active slice: a 50x50 slice at xpos 2, ypos 1 starts at pixel (100, 50).
 		WritableImage img = new WritableImage(reader, xpos*(int)getWidth(), ypos*(int)getHeight(),
 				(int)getWidth(), (int)getHeight());
 		button.setGraphic(new ImageView(img));
	}
}
