/*
 * Holds one VisibleSignatureParams and lets callers fill it through chained setters, each of which
 * changes that object and returns this configurer. Null or blank arguments are mostly ignored, so
 * earlier values stay in place.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.FontInfo;
import com.renmetia.cryptotoken.sign.pades.params.FontStyle;
import com.renmetia.cryptotoken.sign.pades.params.ImageRectangle;
import com.renmetia.cryptotoken.sign.pades.params.Rectangle;
import com.renmetia.cryptotoken.sign.pades.params.TextRectangle;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;
import com.renmetia.cryptotoken.sign.pades.visible.ImageAdjustment;
import com.renmetia.cryptotoken.sign.pades.visible.ImagePosition;
import com.renmetia.cryptotoken.sign.utils.HexToColor;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VisibleParamsConfigurer {
	/**
	 * Font family names are read once, when the class loads, from the local graphics environment.
	 */
	private static final List<String> fontsInSystem = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	private VisibleSignatureParams visibleParams;
	
	public VisibleParamsConfigurer(VisibleSignatureParams visibleParams) {
		this.visibleParams = visibleParams;
	}

	/**
	 * Returns the same object that was being configured, so later setter calls still change it.
	 */
	public VisibleSignatureParams build() {
		return visibleParams;
	}
	//*2. add params*/	
	public VisibleParamsConfigurer setText(final String text) {
		if (text != null) {
			this.visibleParams.setText(text);
		}
		return this;
	}
	
	public VisibleParamsConfigurer addTextBox(TextRectangle... textBoxes) {
		if (textBoxes != null && textBoxes.length > 0) {
			for (final TextRectangle textBox : textBoxes) {
				this.visibleParams.addTextBox(textBox);
			}
		}
		return this;
	}

	public VisibleParamsConfigurer addImageBox(final ImageRectangle imageBox) {
		this.visibleParams.addImageBox(imageBox);
		return this;
	}

	public VisibleParamsConfigurer setColors(final String borderColor, final String backgroundColor) {
		// Empty color strings are skipped, and the existing colors remain.
		if (borderColor != null && !borderColor.equalsIgnoreCase("")) {
			this.visibleParams.setBorderColor(HexToColor.getColor(borderColor));
		}
		if (backgroundColor != null && !backgroundColor.equalsIgnoreCase("")) {
			this.visibleParams.setBackgroundColor(HexToColor.getColor(backgroundColor));
		}
		return this;
	}

	public VisibleParamsConfigurer setFont(final FontInfo font) {
		if(font != null) {
			String fontName = "";
			float fontSize = 14;
			fontName = font.getName();
			// An empty or uninstalled font name falls back to Arial.
			if(fontName.equals("") || !fontsInSystem.contains(fontName)) {
				fontName = "Arial";
			}
			// A size of 0 means the default of 14.
			if(font.getSize() != 0) {
				fontSize = font.getSize();
			}
			FontStyle fontStyle = font.getStyle();
			visibleParams.setFont(fontName, fontSize, fontStyle);
		}		
		return this;
	}

	public VisibleParamsConfigurer setImage(final File imageFile, final ImagePosition imagePosition,
			final ImageAdjustment imageAdjustment) throws IOException {
		if(imageFile  != null) {
			// The image box is given the rectangle (0, 0, 100, 100), placed before any later
			// boxes.
			visibleParams.addImageBox(
					new ImageRectangle(new Rectangle(0, 0, 100, 100),imageFile,imagePosition,imageAdjustment));
		}
		return this;
	}
}
