package com.renmetia.cryptotoken.sign.pades.params;

/**
 * Fuente de un texto de la firma visible (JSON); el ordinal del estilo es el estilo AWT.
 */
public class FontInfo {

	private String name;
	private FontStyle style;
	private float size;

	public String getName() {
		return name;
	}

	public FontStyle getStyle() {
		return style;
	}

	public float getSize() {
		return size;
	}
}
