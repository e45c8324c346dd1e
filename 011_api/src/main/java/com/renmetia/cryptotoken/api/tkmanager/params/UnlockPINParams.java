/*
 * Declares paired setters and getters for a new PIN and a PUK held as char arrays, and for serial,
 * alias and code strings.
 */
package com.renmetia.cryptotoken.api.tkmanager.params;

public interface UnlockPINParams {

	public void setNewPin(char[] pin);

	public char[] getNewPin();

	public void setPuk(char[] puk);

	public char[] getPuk();

	public void setSerial(String serial);

	public String getSerial();

	public void setAlias(String alias);

	public String getAlias();

	public String getCode();

	public void setCode(String value);
}
