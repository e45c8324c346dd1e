/*
 * Renders the visible signature appearance as a PNG on a canvas the size of the signature field
 * multiplied by resolutionFactor. It draws in layers: background first, then each image box, then
 * each text box, then the border. Boxes are stored in percent of the field, and each draw converts
 * them to field units with transformPercentToPixel and then to canvas pixels with
 * scaleRectResolution. The constructor writes alignment, font, colours and backgrounds into the
 * passed parameter objects. setText, addTextBox, addImageBox and setBorderColor take effect only
 * if called before buildImage, which wraps the PNG as an in-memory document under a random name.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.pades.params.FontStyle;
import com.renmetia.cryptotoken.sign.pades.params.ImageRectangle;
import com.renmetia.cryptotoken.sign.pades.params.Rectangle;
import com.renmetia.cryptotoken.sign.pades.params.TextRectangle;
import com.renmetia.cryptotoken.sign.pades.params.TextWrap;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.DSSFont;
import eu.europa.esig.dss.pades.DSSJavaFont;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.DefaultImageDrawerUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class ImageBuilder {

	private static final Logger log = Logger.getLogger(ImageBuilder.class);

	/**
	 * A static font: SansSerif at size 40, with the style taken from the ordinal of
	 * FontStyle.Plain. The constructor gives this single instance to every builder's text
	 * parameters.
	 */
	public static final DSSJavaFont defaultFont = new DSSJavaFont("SansSerif", FontStyle.Plain.ordinal(), 40);
	/**
	 * Black with zero alpha. It is the default for the border colour and for both backgrounds, so
	 * those paint nothing visible until a caller changes them.
	 */
	public final Color transparent = new Color(0.0f, 0.0f, 0.0f, 0.0f);

	private SignatureImageParameters imageParameters;
	private SignatureImageTextParameters textParameters;
	/**
	 * A null colour skips the border entirely. The transparent default still runs the stroke but
	 * leaves no visible mark.
	 */
	private Color borderColor = transparent;
	/**
	 * Box coordinates are in percent of the field. buildImage draws converted copies, but it adds
	 * a full-size text box to this list when the list is empty.
	 */
	private List<TextRectangle> textBoxes = new ArrayList<>();
	private List<ImageRectangle> imageBoxes = new ArrayList<>();
	// multiplicador para escalar la resolucion de la imagen
	private float resolutionFactor = 20;

	/**
	 * Both parameter objects are kept and modified in place: left alignment, the default font,
	 * transparent text and image backgrounds, and black text.
	 */
	public ImageBuilder(SignatureImageParameters imageParameters, SignatureImageTextParameters textParameters) {
		this.imageParameters = imageParameters;
		this.textParameters = textParameters;

		textParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);
		textParameters.setFont(defaultFont);
		textParameters.setBackgroundColor(transparent);
		imageParameters.setBackgroundColor(transparent);
		textParameters.setTextColor(Color.BLACK);
	}

	/**
	 * Permite modificar el texto del SignatureImageTextParameters
	 */
	public void setText(String text) {
		log.info("pades image text: " + text);
		// The text goes on the shared text parameters, from which buildImage derives each text
		// box's own parameters.
		textParameters.setText(text);
	}

	/**
	 * Genera la imagen dibujando en primera instancia el background y luego los elementos especificados en su capa. Finalmente
	 * el borde (si se indica uno) sobre la imagen final.
	 */
	public InMemoryDocument buildImage() {

		// Start time for the elapsed-milliseconds log line at the end.
		double t1 = System.nanoTime();
		float width = imageParameters.getFieldParameters().getWidth();
		float height = imageParameters.getFieldParameters().getHeight();
		// Field width and height times the factor, truncated to whole pixels. ARGB pixels start
		// fully transparent, so unpainted areas stay transparent in the PNG.
		BufferedImage img = new BufferedImage((int) (width * resolutionFactor), (int) (height * resolutionFactor), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = img.createGraphics();
		DefaultImageDrawerUtils.initRendering(graphics);

		// The background must come first because every later layer paints over it.
		drawBackground(img, graphics);

		// dibujar imagenes
		if (!imageBoxes.isEmpty()) {
			for (ImageRectangle imageBox : imageBoxes) {
				// Each box goes from percent to field units to canvas pixels and is rewrapped with
				// its image, position and adjustment, so drawImage works purely in pixels.
				drawImage(graphics, new ImageRectangle(scaleRectResolution(transformPercentToPixel(imageBox, width, height)), imageBox.getImage(), imageBox.getPosition(), imageBox.getAdjustment()));
			}
		}

		// dibujar textos
		if (textBoxes.isEmpty()) {
			// The full-field default box is added to the stored list. It stays there for later
			// calls and is drawn alongside any box added afterwards.
			textBoxes.add(new TextRectangle(new Rectangle(0, 0, 100, 100)));
		}
		for (TextRectangle textBox : textBoxes) {
			TextRectangle textRect = new TextRectangle(scaleRectResolution(transformPercentToPixel(textBox, width, height)), textBox);
			// Per-box parameters are derived from the shared ones that the constructor and setText
			// filled in.
			SignatureImageTextParameters textRectParams = textRect.buildParams(textParameters);
			drawText(graphics, textRectParams, textRect);
		}

		// The border is drawn last so that no earlier layer covers it.
		drawBorders(img, graphics);
		byte[] content = imageToByteArray(img);

		String name = UUID.randomUUID() + ".png";
		InMemoryDocument document = new InMemoryDocument(content, name, MimeTypeEnum.PNG);
		// An optional debug copy of the PNG; see saveTempImage.
		saveTempImage(content);
		// Elapsed nanoseconds divided by one million give milliseconds, with a fractional part
		// because t1 is a double.
		log.info("image built in " + (System.nanoTime() - t1) / 1000000 + " ms");
		return document;
	}

	/**
	 * Writes a copy into Files.temp only when a system property or environment variable named
	 * pades.temp.image exists, whatever its value. A write failure is logged and does not stop
	 * buildImage.
	 */
	private void saveTempImage(byte[] content) {
		if (System.getProperty("pades.temp.image") != null || System.getenv("pades.temp.image") != null) {
			try {
				File imgFile = new File(Files.temp, "pades-image-"+ UUID.randomUUID().toString() + ".png");
				FileUtils.writeByteArrayToFile(imgFile, content);
				log.debug(imgFile.getCanonicalPath());
			} catch (IOException e) {
				log.error("error", e);
			}
		}
	}

	/**
	 * X and width scale by the field width, and Y and height by the field height. A width or
	 * height of 0 means the full dimension, and a null box becomes the whole field. Example: field
	 * 200 by 100 and box (10, 20, 50, 0) give x 20, y 20, width 100, height 100.
	 */
	private Rectangle transformPercentToPixel(Rectangle box, float width, float height) {
		if (box == null) {
			return new Rectangle(0, 0, width, height);
		}
		Rectangle transformed = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());

		if (transformed.getWidth() == 0) {
			transformed.setWidth(width);
		} else {
			transformed.setWidth(width * transformed.getWidth() / 100);
		}

		if (transformed.getHeight() == 0) {
			transformed.setHeight(height);
		} else {
			transformed.setHeight(height * transformed.getHeight() / 100);
		}

		// X and Y are always percentages, so a zero here means the origin, not the full size.
		transformed.setX(width * box.getX() / 100);
		transformed.setY(height * box.getY() / 100);
		return transformed;
	}

	/**
	 * With factor 20, the rectangle (20, 20, 100, 100) becomes (400, 400, 2000, 2000).
	 */
	private Rectangle scaleRectResolution(Rectangle box){
		return new Rectangle(box.getX() * resolutionFactor, box.getY() * resolutionFactor, box.getWidth() * resolutionFactor, box.getHeight() * resolutionFactor);
	}

	/**
	 * Dibujado final del borde de la imagen
	 */
	private void drawBorders(BufferedImage img, Graphics2D graphics) {
		if (borderColor != null) {
			graphics.setColor(borderColor);
			Stroke stroke = graphics.getStroke();
			graphics.setStroke(new BasicStroke(2));
			// The rectangle is inset by 1 and reduced by 3 so that the 2-pixel stroke, which is
			// centred on the path, stays on the canvas.
			graphics.draw(new Rectangle2D.Double(1, 1, img.getWidth() - 3, img.getHeight() - 3));
			graphics.setStroke(stroke);
		}
	}

	/**
	 * Primera instancia de dibujado que debe configurar el fondo de la imagen
	 */
	private void drawBackground(BufferedImage img, Graphics2D graphics) {
		//first task to do is to draw the background over which we will draw, white if no color is provided
		if (textParameters.getBackgroundColor() == null) {
			// White is used only when the colour is null. The constructor sets transparent, so
			// white appears only if a caller clears that colour.
			graphics.setColor(Color.WHITE);
		} else {
			graphics.setColor(textParameters.getBackgroundColor());
		}
		// Fills the whole canvas; a transparent colour leaves it unchanged.
		graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
	}

	/**
	 * rect is already in canvas pixels. The image is first shrunk to fit, keeping its aspect
	 * ratio, then resized by its adjustment, then offset by its position inside rect. A null image
	 * draws nothing.
	 */
	private void drawImage(Graphics2D graphics, ImageRectangle rect) {
		BufferedImage buffImage = rect.getBuffImage();
		if (buffImage != null) {
			double x = 0;
			double y = 0;

			double imageWidth = buffImage.getWidth();
			double imageHeight = buffImage.getHeight();
			double rectWidth = rect.getWidth();
			double rectHeght = rect.getHeight();

			// The width is fitted first and then the height, each truncated to whole pixels.
			// Example: a 3000 by 1000 image in a 1000 by 1000 rect becomes 1000 by 333.
			if (imageWidth > rectWidth) {
				imageHeight = (int) (imageHeight * (rectWidth / imageWidth));
				imageWidth = rectWidth;
			}

			if (imageHeight > rectHeght) {
				imageWidth = (int) (imageWidth * (rectHeght / imageHeight));
				imageHeight = rectHeght;
			}

			switch (rect.getAdjustment()) {
				// ADJUST grows the image proportionally to fill the width if the resulting height
				// still fits, otherwise to fill the height if the width fits. Example: 400 by 200
				// in 1000 by 1000 becomes 1000 by 500.
				case ADJUST:
					if (rectWidth > imageWidth && (rectWidth / imageWidth) * imageHeight <= rectHeght) { // ajustar tamaño imagen que no exceda rectangulo
						imageHeight = (int) ((rectWidth / imageWidth) * imageHeight);
						imageWidth = rectWidth;
					} else if (rectHeght > imageHeight && (rectHeght / imageHeight) * imageWidth <= rectWidth) {
						imageWidth = (int) ((rectHeght / imageHeight) * imageWidth);
						imageHeight = rectHeght;
					}
					break;
				// Fills rect exactly, ignoring the aspect ratio.
				case EXPAND:
					imageHeight = rectHeght;
					imageWidth = rectWidth;
					break;
				// Keeps the shrink-only size, so a small image stays at its native pixel size.
				case NONE:
				default:
					break;
			}


			// Offsets are relative to rect's top-left corner. Example: a 1000 by 500 image at
			// CENTER in a 1000 by 1000 rect is offset by (0, 250).
			switch (rect.getPosition()) {
				case TOP_LEFT:
					y = 0;
					x = 0;
					break;
				case TOP:
					x = rectWidth / 2 - imageWidth / 2;
					y = 0;
					break;
				case TOP_RIGHT:
					x = rectWidth - imageWidth;
					y = 0;
					break;
				case CENTER_LEFT:
					x = 0;
					y = rectHeght / 2 - imageHeight / 2;
					break;
				case CENTER:
					x = rectWidth / 2 - imageWidth / 2;
					y = rectHeght / 2 - imageHeight / 2;
					break;
				case CENTER_RIGHT:
					x = rectWidth - imageWidth;
					y = rectHeght / 2 - imageHeight / 2;
					break;
				case BOTTOM_LEFT:
					x = 0;
					y = rectHeght - imageHeight;
					break;
				case BOTTOM:
					x = rectWidth / 2 - imageWidth / 2;
					y = rectHeght - imageHeight;
					break;
				case BOTTOM_RIGHT:
					x = rectWidth - imageWidth;
					y = rectHeght - imageHeight;
					break;
			}

			graphics.drawImage(buffImage, (int) (rect.getX() + x), (int) (rect.getY() + y), (int) imageWidth, (int) imageHeight, null);
		}

	}

	/**
	 * Serializa la imagen en formato PNG; devuelve null si falla la escritura.
	 */
	private byte[] imageToByteArray(BufferedImage img) {
		byte[] content = null;
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ImageIO.write(img, "png", out);
			out.flush();
			content = out.toByteArray();
		} catch (IOException e) {
			log.error(e);
		}

		return content;
	}

	private void drawText(Graphics2D g, SignatureImageTextParameters textRectParams, TextRectangle textRect) {
		String text = textRectParams.getText();
		DSSFont textFont = textRectParams.getFont();
		if (textFont != null) {
			// Scaling happens before the null-text check, so it changes the font object even when
			// nothing is drawn. With factor 20, a size of 40 becomes 160.
			textFont.setSize(textFont.getSize() * resolutionFactor * 0.2f);
		}
		if (text == null) {
			log.debug("no drawing null text");
			return;
		}
		log.debug("drawing text: " + text);
		// A missing text colour falls back to black and is written back into the parameters.
		if (textRectParams.getTextColor() == null) {
			textRectParams.setTextColor(Color.black);
		}
		g.setColor(textRectParams.getTextColor());
		// Word wrapping goes to MultiLineTextDrawer, which receives the box, font, colour and both
		// alignments. Any other wrap mode uses the overload below.
		if (textRect.getWrap() == TextWrap.WRAP_WORD) {
			MultiLineTextDrawer.draw(g,
					text,
					textRect,
					textRectParams.getFont().getJavaFont(),
					textRectParams.getTextColor(),
					textRectParams.getSignerTextHorizontalAlignment(),
					textRectParams.getSignerTextVerticalAlignment()
			);
		} else {
			drawText(g, text, textRectParams, textRect);
		}
	}

	/**
	 * Wrap de la linea del texto ingresado en función del límite de caracteres necesario para que el texto
	 * se ajuste al TextBox específico. Luego realiza la alineación dependiendo de la especificación del mismo.
	 */
	private void drawText(Graphics2D g, String text, SignatureImageTextParameters parameters, TextRectangle textRect) {
		List<String> linesList;

		// The split is used only without character wrapping. WRAP_CHAR passes the unsplit text to
		// StringDrawerUtils.wrap with the box width in pixels.
		String[] lines = text.split("\n");
		// The font must be set before reading the metrics, which describe the current font.
		g.setFont(parameters.getFont().getJavaFont());
		FontMetrics fontMetrics = g.getFontMetrics();

		if (textRect.getWrap() == TextWrap.WRAP_CHAR) {
			linesList = StringDrawerUtils.wrap(text, fontMetrics, (int) textRect.getWidth());
		} else {
			linesList = Arrays.asList(lines);
		}

		int lineHeight = fontMetrics.getHeight();
		float x, y;

		// The first baseline sits the maximum ascent below the box top plus padding, so the
		// tallest glyph starts at the padding line.
		y = (float) (textRect.getY() + fontMetrics.getMaxAscent() + parameters.getPadding());

		for (String line : linesList) {
			x = (float) (textRect.getX() + parameters.getPadding());

			if (parameters.getSignerTextHorizontalAlignment() != null) {

				// A null alignment or LEFT keeps x at the left edge plus padding. RIGHT ends the
				// line padding short of the right edge. CENTER ignores padding: in a box at x 0
				// and 2000 wide, a 500-wide line starts at 750. Vertical alignment is not used on
				// this path.
				switch (parameters.getSignerTextHorizontalAlignment()) {
					case RIGHT:
						x = (float) (textRect.getX() + textRect.getWidth() - fontMetrics.stringWidth(line) - parameters.getPadding());
						break;
					case CENTER:
						x = (float) (textRect.getX() + (textRect.getWidth() - fontMetrics.stringWidth(line)) / 2);
						break;
					case LEFT:
					default:
						break;
				}
			}

			g.drawString(line, x, y);
			// Each following line moves down by the font's full line height, with no clipping at
			// the box bottom.
			y = y + lineHeight;
		}
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * Returns the live list, so callers can add or remove boxes directly.
	 */
	public List<TextRectangle> getTextBoxes() {
		return textBoxes;
	}

	public List<ImageRectangle> getImageBoxes() {
		return imageBoxes;
	}

	/**
	 * Null boxes are ignored here and in addImageBox.
	 */
	public void addTextBox(TextRectangle textBox) {
		if (textBox != null) {
			textBoxes.add(textBox);
		}
	}

	public void addImageBox(ImageRectangle imageBox) {
		if (imageBox != null) {
			imageBoxes.add(imageBox);
		}
	}

}
