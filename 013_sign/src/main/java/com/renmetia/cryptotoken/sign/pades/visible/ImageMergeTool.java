/*
 * Composes several images on one ARGB canvas laid over a signature field, for a given DPI and
 * visual rotation. mergeImageBoxes sizes the canvas from the field box, swapping width and height
 * for 90 and 270 degree rotations. For each box it asks buildImageBox for a fitted size and
 * position in field units, then converts them to pixels and draws. buildImageBox reads box
 * coordinates as percentages of the field's annotation box, fits the image with the same shrink,
 * ADJUST and EXPAND rules as ImageBuilder, and anchors it by its position. A null colour in any of
 * the four settings skips its fill, border or guide lines.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.ImageRectangle;

import eu.europa.esig.dss.enumerations.VisualSignatureRotation;
import eu.europa.esig.dss.pdf.AnnotationBox;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.DefaultImageDrawerUtils;
import eu.europa.esig.dss.pdf.visible.DPIUtils;
import eu.europa.esig.dss.pdf.visible.SignatureFieldDimensionAndPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

public class ImageMergeTool {

	private Color background;
	private Color imageBoxBorderColor;
	private Color horizontalLinesColor;
	private Color verticalLinesColor;

	public BufferedImage mergeImageBoxes(VisualSignatureRotation rotation, SignatureFieldDimensionAndPosition rectangle, List<ImageRectangle> imageBoxes, int dpi) throws IOException {

		// Field size converted to pixels for the requested dpi with DPIUtils.computeProperSize.
		int width = (int) DPIUtils.computeProperSize(rectangle.getBoxWidth(), dpi);
		int height = (int) DPIUtils.computeProperSize(rectangle.getBoxHeight(), dpi);

		// For quarter turns the canvas swaps width and height, so images are laid out in the
		// rotated frame.
		if (rotation == VisualSignatureRotation.ROTATE_90 || rotation == VisualSignatureRotation.ROTATE_270) {

			height = (int) DPIUtils.computeProperSize(rectangle.getBoxWidth(), dpi);
			width = (int) DPIUtils.computeProperSize(rectangle.getBoxHeight(), dpi);
		}

		// ARGB pixels start transparent, so without a background only the drawn images show.
		BufferedImage imagenFinal = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = imagenFinal.createGraphics();
		DefaultImageDrawerUtils.initRendering(g2d);

		if (background != null) {
			g2d.setColor(background);
			g2d.fillRect(0, 0, imagenFinal.getWidth(), imagenFinal.getHeight());
		}

		for (ImageRectangle imageBox : imageBoxes) {

			// buildImageBox returns field units. Each component is converted to pixels and
			// truncated separately.
			SignatureFieldDimensionAndPosition imageDimension = buildImageBox(rotation, rectangle, imageBox);
			Rectangle imageRect = new Rectangle(
					(int) DPIUtils.computeProperSize(imageDimension.getImageX(), dpi),
					(int) DPIUtils.computeProperSize(imageDimension.getImageY(), dpi),
					(int) DPIUtils.computeProperSize(imageDimension.getImageWidth(), dpi),
					(int) DPIUtils.computeProperSize(imageDimension.getImageHeight(), dpi)
			);
			// Stretches the image to exactly the computed pixel size.
			g2d.drawImage(imageBox.getBuffImage(), (int) imageRect.getX(), (int) imageRect.getY(), (int) imageRect.getWidth(), (int) imageRect.getHeight(), null);

			// Optionally outlines each image's final rectangle.
			if (imageBoxBorderColor != null) {
				g2d.setColor(imageBoxBorderColor);
				g2d.draw(imageRect);
			}
		}

		// lineas horizontales testing
		if (horizontalLinesColor != null) {
			g2d.setColor(horizontalLinesColor);
			// Ten guide lines at 0, 10 … 90 percent of the height, since i / 100 × height × 10
			// equals i × height / 10. Height 300 gives y 0, 30 … 270, with no line at the bottom
			// edge.
			for (int i = 0; i < 10; i++) {
				double y = i / 100. * height * 10;
				g2d.draw(new Line2D.Double(0, y, width, y));
			}
		}

		// lineas verticales testing
		if (verticalLinesColor != null) {
			g2d.setColor(verticalLinesColor);
			// The same rule across the width: width 400 gives x 0, 40 … 360.
			for (int i = 0; i < 10; i++) {
				double x = i / 100. * width * 10;
				g2d.draw(new Line2D.Double(x, 0, x, height));
			}
		}
		g2d.dispose();

		return imagenFinal;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public void setImageBoxBorderColor(Color imageBoxBorderColor) {
		this.imageBoxBorderColor = imageBoxBorderColor;
	}

	public void setHorizontalLinesColor(Color horizontalLinesColor) {
		this.horizontalLinesColor = horizontalLinesColor;
	}

	public void setVerticalLinesColor(Color verticalLinesColor) {
		this.verticalLinesColor = verticalLinesColor;
	}

	/**
	 * Computes an image's final size and position in field units. The rotated frame is used when
	 * the rotation is not null, AUTOMATIC, NONE or ROTATE_180. The percent rectangle caps the
	 * image size, while its X and Y act as margins from the edges the position anchors to.
	 */
	public SignatureFieldDimensionAndPosition buildImageBox(VisualSignatureRotation rotation, SignatureFieldDimensionAndPosition rectangle, ImageRectangle imageBox) throws IOException {

		SignatureFieldDimensionAndPosition imageBoxDimension = new SignatureFieldDimensionAndPosition();

		AnnotationBox box = rectangle.getAnnotationBox();
		System.out.println("rotation: " + rotation);

		float width = box.getWidth();
		float height = box.getHeight();

		// rotación estándar: se usan ancho y alto del recuadro sin intercambiar
		if (rotation == null || rotation == VisualSignatureRotation.AUTOMATIC || rotation == VisualSignatureRotation.NONE || rotation == VisualSignatureRotation.ROTATE_180) {

			// Example: box 200 by 100 with imageBox (10, 20, 50, 40) gives x 20, y 20, width 100,
			// height 40.
			imageBoxDimension.setImageX((float) (width * (imageBox.getX() / 100)));
			imageBoxDimension.setImageY((float) (height * (imageBox.getY() / 100)));
			imageBoxDimension.setImageWidth((float) (width * (imageBox.getWidth() / 100)));
			imageBoxDimension.setImageHeight((float) (height * (imageBox.getHeight() / 100)));


		} else {
			// rotación de 90/270: se intercambian ancho y alto del recuadro
			imageBoxDimension.setImageY((float) (width * (imageBox.getY() / 100)));
			imageBoxDimension.setImageX((float) (height * (imageBox.getX() / 100)));

			imageBoxDimension.setImageHeight((float) (width * (imageBox.getHeight() / 100)));
			imageBoxDimension.setImageWidth((float) (height * (imageBox.getWidth() / 100)));
		}

		float rectWidth = imageBoxDimension.getImageWidth();
		float rectHeight = imageBoxDimension.getImageHeight();

		// Native image size, which is then fitted to the percent rectangle.
		Rectangle2D dim = imageBox.imageSize();

		float imageWidth = (float) dim.getWidth();
		float imageHeight = (float) dim.getHeight();

		float xAxis = imageBoxDimension.getImageX();
		float yAxis = imageBoxDimension.getImageY();

		// Same shrink as ImageBuilder.drawImage: width first, then height, truncated. Example: 300
		// by 60 in a 100 by 40 rectangle becomes 100 by 20.
		if (imageWidth > rectWidth) {
			imageHeight = (int) (imageHeight * (rectWidth / imageWidth));
			imageWidth = rectWidth;
		}

		if (imageHeight > rectHeight) {
			imageWidth = (int) (imageWidth * (rectHeight / imageHeight));
			imageHeight = rectHeight;
		}

		// The same ADJUST, EXPAND and NONE rules as ImageBuilder.drawImage.
		switch (imageBox.getAdjustment()) {
			case ADJUST:
				if (rectWidth > imageWidth && (rectWidth / imageWidth) * imageHeight <= rectHeight) { // ajustar tamaño imagen que no exceda rectangulo
					imageHeight = (int) ((rectWidth / imageWidth) * imageHeight);
					imageWidth = rectWidth;
				} else if (rectHeight > imageHeight && (rectHeight / imageHeight) * imageWidth <= rectWidth) {
					imageWidth = (int) ((rectHeight / imageHeight) * imageWidth);
					imageHeight = rectHeight;
				}
				break;
			case EXPAND:
				imageHeight = rectHeight;
				imageWidth = rectWidth;
				break;
			case NONE:
			default:
				break;
		}

		float x = 0;
		float y = 0;

		// Positions use the full extent in the rotated frame, so for quarter turns the box's
		// height is horizontal and its width vertical.
		if (rotation == VisualSignatureRotation.ROTATE_90 || rotation == VisualSignatureRotation.ROTATE_270) {
			width = box.getHeight();
			height = box.getWidth();
		}

		// Edge anchors subtract the margin from the far side, while centred axes ignore it.
		// Example: width 200, image 50 wide and xAxis 20 give TOP_RIGHT x = 200 − 50 − 20 = 130.
		switch (imageBox.getPosition()) {
			case TOP_LEFT:
				x = xAxis;
				y = yAxis;
				break;
			case TOP:
				x = width / 2 - imageWidth / 2;
				y = yAxis;
				break;
			case TOP_RIGHT:
				x = width - imageWidth - xAxis;
				y = yAxis;
				break;
			case CENTER_LEFT:
				x = xAxis;
				y = height / 2 - imageHeight / 2;
				break;
			case CENTER:
				x = width / 2 - imageWidth / 2;
				y = height / 2 - imageHeight / 2;
				break;
			case CENTER_RIGHT:
				x = width - imageWidth - xAxis;
				y = height / 2 - imageHeight / 2;
				break;
			case BOTTOM_LEFT:
				x = xAxis;
				y = height - imageHeight - yAxis;
				break;
			case BOTTOM:
				x = width / 2 - imageWidth / 2;
				y = height - imageHeight - yAxis;
				break;
			case BOTTOM_RIGHT:
				x = width - imageWidth - xAxis;
				y = height - imageHeight - yAxis;
				break;
			default:
				break;
		}

		// Replaces the percent-derived values with the final placement and fitted size.
		imageBoxDimension.setImageX(x);
		imageBoxDimension.setImageY(y);
		imageBoxDimension.setImageWidth(imageWidth);
		imageBoxDimension.setImageHeight(imageHeight);

		return imageBoxDimension;
	}



}
