/*
 * Nine anchor points for an image in its box, in rows top to bottom.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

public enum ImagePosition{TOP_LEFT, TOP, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT};
