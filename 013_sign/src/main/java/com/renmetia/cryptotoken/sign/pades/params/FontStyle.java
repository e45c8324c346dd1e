/*
 * Names three font styles: plain, bold and italic.
 */
package com.renmetia.cryptotoken.sign.pades.params;

public enum FontStyle {
	Plain, Bold, Italic
}
