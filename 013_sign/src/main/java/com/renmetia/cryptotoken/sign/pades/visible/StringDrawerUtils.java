package com.renmetia.cryptotoken.sign.pades.visible;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

public class StringDrawerUtils {

	/**
	 * Corta el texto en lineas que caben en maxWidth pixeles, caracter a caracter;
	 * los saltos de linea del texto se respetan.
	 */
	public static List<String> wrap(String text, FontMetrics fontMetrics, int maxWidth) {
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (char c : paragraph.toCharArray()) {
				if (line.length() > 0 && fontMetrics.stringWidth(line.toString() + c) > maxWidth) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(c);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
