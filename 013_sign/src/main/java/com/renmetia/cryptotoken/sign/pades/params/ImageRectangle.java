/*
 * Pairs a rectangle with image bytes plus a position and an adjustment, and decodes the bytes on
 * first use. Raster data goes through ImageIO into a BufferedImage, and SVG goes through SVGLoader
 * into a Batik GraphicsNode. The svg flag chooses which path imageSize takes. The decoded forms
 * are cached in fields that Jackson is told to ignore.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.sign.pades.visible.ImageAdjustment;
import com.renmetia.cryptotoken.sign.pades.visible.ImagePosition;
import com.renmetia.cryptotoken.sign.pades.visible.SVGLoader;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.SVGConstants;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public class ImageRectangle extends Rectangle {

	/**
	 * Se puede usar con o sin el campo image
	 */
	@JsonIgnore
	private BufferedImage buffImage;
	private byte[] image;

	/**
	 * Defaults for the no-argument and rectangle constructors; the constructor that takes image
	 * bytes replaces null position and adjustment with CENTER and ADJUST instead.
	 */
	private ImagePosition position = ImagePosition.TOP_LEFT;
	private ImageAdjustment adjustment = ImageAdjustment.NONE;

	/**
	 * Must be true for SVG bytes; otherwise the bytes are decoded as a raster image.
	 */
	private boolean svg = false;

	@JsonIgnore
	private GraphicsNode svgGraphics;

	public ImageRectangle() {
		super();
	}

	public ImageRectangle(double x, double y, double width, double height) {
		super(x, y, width, height);
	}

	public ImageRectangle(Rectangle rect) {
		super(rect);
	}

	/**
	 * Reads the whole file into memory before delegating.
	 */
	public ImageRectangle(final Rectangle rect, File image, ImagePosition position, ImageAdjustment adjustment) throws IOException {
		this(rect, FileUtils.readFileToByteArray(image), position, adjustment);
	}

	public ImageRectangle(final Rectangle rect, byte[] image, ImagePosition position, ImageAdjustment adjustment) {
		super(rect);
		this.image = image;
		this.position = position;
		this.adjustment = adjustment;
		if (this.position == null) {
			this.position = ImagePosition.CENTER;
		}
		if (this.adjustment == null) {
			this.adjustment = ImageAdjustment.ADJUST;
		}
	}

    public boolean isSvg() {
        return this.svg;
    }

    public void setSvg(boolean svg) {
        this.svg = svg;
    }

    public byte[] getImage() {
		return this.image;
	}

	/**
	 * The cached decoded forms are not reset here, so after a first decode new bytes do not reach
	 * getBuffImage or getSvgGraphics.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	/**
	 * Decodes once and caches the result; returns null when there are no bytes. ImageIO.read
	 * returns null for formats it cannot read, in which case decoding is tried again on the next
	 * call. I/O errors are rethrown unchecked.
	 */
	public BufferedImage getBuffImage() {
		if (this.buffImage == null && this.image != null) {
			try {
				this.buffImage = ImageIO.read(new ByteArrayInputStream(this.image));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return this.buffImage;
	}

	public void setBuffImage(BufferedImage buffImage) {
		this.buffImage = buffImage;
	}

	public ImagePosition getPosition() {
		return this.position;
	}

	public void setPosition(ImagePosition position) {
		this.position = position;
	}

	public ImageAdjustment getAdjustment() {
		return this.adjustment;
	}

	public void setAdjustment(ImageAdjustment adjustment) {
		this.adjustment = adjustment;
	}

	/**
	 * Works only when svg is true and nothing is cached; otherwise it returns the cached value,
	 * which may be null. A missing or blank width or height is taken from a four-part viewBox, so
	 * "0 0 120 40" gives width 120 and height 40, and both are written back onto the root element.
	 */
	public GraphicsNode getSvgGraphics() throws IOException {
		if(this.svg&&this.svgGraphics == null) {
			final SVGDocument svgDocument = SVGLoader.instance().loadSVGDocument(getImage());
			SVGSVGElement rootElement = svgDocument.getRootElement();
			String width = rootElement.getAttribute(SVGConstants.SVG_WIDTH_ATTRIBUTE);
			String height = rootElement.getAttribute(SVGConstants.SVG_HEIGHT_ATTRIBUTE);
			if (width == null || height == null || width.isBlank() || height.isBlank()) {
				String viewBox = rootElement.getAttribute(SVGConstants.SVG_VIEW_BOX_ATTRIBUTE);
				if (viewBox != null && !viewBox.isBlank()) {
					// The split is on single spaces only, so a comma-separated viewBox or one with
					// extra spaces does not give four parts and is left alone.
					final String[] split = viewBox.split(" ");
					if (split.length == 4) {
						width = split[2];
						height = split[3];
						rootElement.setAttribute(SVGConstants.SVG_WIDTH_ATTRIBUTE, width);
						rootElement.setAttribute(SVGConstants.SVG_HEIGHT_ATTRIBUTE, height);
					}
				}
			}
			// Only plain numbers qualify, so "120px" skips adding transparent points and
			// reloading, and the document is loaded as it is.
			if(width != null && height != null && isNumber(width) && isNumber(height)) {
				SVGLoader.instance().addTransparentPoints(svgDocument, rootElement, Double.parseDouble(width), Double.parseDouble(height));
				final SVGDocument reloadSVGDocument = SVGLoader.instance().reloadSVGDocument(svgDocument);
				this.svgGraphics = SVGLoader.instance().loadSVG(reloadSVGDocument);
			} else {
				this.svgGraphics = SVGLoader.instance().loadSVG(svgDocument);
			}
		}
		return this.svgGraphics;
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@JsonIgnore
	public Rectangle2D imageSize() throws IOException {
		if (this.svg) {
			this.svgGraphics = getSvgGraphics();
			return this.svgGraphics.getBounds();
		} else {
			final BufferedImage bufferedImage = getBuffImage();
			return new Rectangle2D.Double(0, 0, bufferedImage.getWidth(),bufferedImage.getHeight());
		}
	}

}
