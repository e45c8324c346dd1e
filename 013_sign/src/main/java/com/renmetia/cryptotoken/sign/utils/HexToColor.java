/*
 * Turns a hex color string into an AWT Color, with missing channels defaulting to 0 and alpha to
 * 255.
 */
package com.renmetia.cryptotoken.sign.utils;

import java.awt.Color;

public class HexToColor {

	/**
	 * getColor
	 * @param hex value
	 * @return Color
	 */
	public static Color getColor(String hex) {

		int r = 0, g = 0, b = 0, a = 255;

		// Character 0 is skipped, so "#FF8000" parses as red 255, green 128 and blue 0.
		if (hex.length() >= 3) {
			r = Integer.valueOf(hex.substring(1, 3), 16);
		}

		if (hex.length() >= 5) {
			g = Integer.valueOf(hex.substring(3, 5), 16);
		}

		if (hex.length() >= 7) {
			b = Integer.valueOf(hex.substring(5, 7), 16);
		}

		if (hex.length() >= 9) {
			a = Integer.valueOf(hex.substring(7, 9), 16);
		}
		return new Color(r, g, b, a);
	}
}
