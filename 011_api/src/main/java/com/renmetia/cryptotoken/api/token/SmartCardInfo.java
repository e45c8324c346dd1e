/*
 * Holds an ATR string and a name, set only by the constructor and read through getters.
 */
package com.renmetia.cryptotoken.api.token;

public class SmartCardInfo{
	
	private String atr;
	private String name;
	
	public SmartCardInfo(String atr, String name) {
		super();
		this.atr = atr;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public String getAtr() {
		return atr;
	}
	
	/**
	 * Gives the name, a space, then the ATR; a null field prints as "null".
	 */
	public String toString(){
		return name+" "+atr;
	}
}
