/*
 * StoreInfoImpl that also records a second, linked store: its token, type, serial and letter.
 * These are set only through the full constructor and have no setters, so an instance built with
 * the no-arg constructor leaves them null or zero.
 */
package com.renmetia.cryptotoken.device.impl;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.device.LinkedStoreInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LinkedStoreInfoImpl extends StoreInfoImpl implements LinkedStoreInfo {

	public LinkedStoreInfoImpl() {
		super();
	}

	/**
	 * The first four arguments go to StoreInfoImpl; the remaining four describe the linked store.
	 */
	public LinkedStoreInfoImpl(char letraUnidad, ManagerType type, String serial, ANFCryptoToken token, ANFCryptoToken linkedToken, ManagerType linkedType, String linkedSerial, char linkedLetter) {
		super(letraUnidad, type, serial, token);
		this.linkedToken = linkedToken;
		this.linkedType = linkedType;
		this.linkedSerial = linkedSerial;
		this.linkedLetter = linkedLetter;
	}

	/**
	 * Only Jackson skips linkedToken; unlike the inherited token it is not transient, so Java
	 * serialization includes it.
	 */
	@JsonIgnore
	private ANFCryptoToken linkedToken;
	private ManagerType linkedType;
	private String linkedSerial;
	private char linkedLetter;

	public ANFCryptoToken getLinkedToken() {
		return linkedToken;
	}

	public ManagerType getLinkedType() {
		return linkedType;
	}

	public String getLinkedSerial() {
		return linkedSerial;
	}

	public char getLinkedLetter() {
		return linkedLetter;
	}

}
