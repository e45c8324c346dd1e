/*
 * Text wrapping modes for a text box; TextRectangle defaults to WRAP_WORD.
 */
package com.renmetia.cryptotoken.sign.pades.params;

public enum TextWrap {
    NO_WRAP,
    WRAP_CHAR,
    WRAP_WORD;
}
