package com.renmetia.cert.utils;

import org.apache.commons.lang3.StringUtils;

public class AsciiUtils {

	/**
	 * @return true si todos los caracteres son ASCII imprimibles (32 a 126)
	 */
	public static boolean isAsciiPrintable(String str) {
		return StringUtils.isAsciiPrintable(str);
	}
}
