/*
 * Button outcomes into which the dialog implementations translate their toolkit-specific results.
 */
package com.renmetia.cryptotoken.ui.message;

public enum MessageResult {
	OK, YES, NO, CANCEL
}
