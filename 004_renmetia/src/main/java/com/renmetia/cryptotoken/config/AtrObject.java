/*
 * Describes one smart-card model for lookup by its ATR bytes: a name, producer, PKCS#11 library
 * and a hex ATR value with a hex mask. Jackson fills it from snake_case keys through the aliases,
 * and compare decides whether a card's ATR matches.
 */
package com.renmetia.cryptotoken.config;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.bouncycastle.util.encoders.Hex;

public class AtrObject {

	private String name = "";
	private String producer = "";
	@JsonAlias("atr_value")
	private String atrValue = "";
	@JsonAlias("atr_vmask")
	private String atrMask = "";
	@JsonAlias("pkcs11_lib")
	private String pkcs11 = "";
	
	public AtrObject() {}
	
	public AtrObject(String name, String producer,String atrValue,String atrMask,String pkcs11) {
		this.name = name;
		this.producer = producer;
		this.atrValue = atrValue;
		this.atrMask = atrMask;
		this.pkcs11 = pkcs11;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setProducer(String producer) {
		this.producer = producer;
	}
	
	public String getProducer() {
		return producer;
	}
	
	public void setPkcs11(String pkcs11) {
		this.pkcs11 = pkcs11;
	}
	
	public String getPkcs11() {
		return pkcs11;
	}
	
	/**
	 * Both hex strings are decoded on each call. A card ATR matches only if it has the value's
	 * length, neither value nor mask is empty, and every byte agrees after masking: with value 3B
	 * and mask F0, a card byte 3F gives 30 against 30 and matches, while 4B gives 40 and fails.
	 */
	public boolean compare(byte[] atr) {
		byte[] atrVal = Hex.decode(atrValue);
		byte[] atrMask = Hex.decode(this.atrMask);
		
		if(atr.length != atrVal.length) return false;
		if(atrVal.length == 0 || this.atrMask.length() == 0) return false;
		
		for(int i=0;i<atr.length;i++) {
			if((atr[i] & atrMask[i]) != (atrVal[i] & atrMask[i])) {
				return false;
			}
		}
		return true;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Token Details - ");
		sb.append("Name:").append(getName()).append(", ");
		sb.append("Producer:").append(getProducer()).append(", ");
		sb.append("Atr:").append(atrValue).append(", ");
		sb.append("Atr Mask:").append(atrMask).append(", ");
		sb.append("PKCS11:").append(getPkcs11()).append(".");
		return sb.toString();
	}
	
	
}
