/*
 * Chooses how an image is sized in its box: native size kept, scaled proportionally, or stretched.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

public enum ImageAdjustment{NONE, ADJUST, EXPAND};
