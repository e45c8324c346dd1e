/*
 * Plain StoreInfo value object filled by its constructor. The token is excluded from both Java
 * serialization (transient) and Jackson output, so only letraUnidad, serial and type survive a
 * round trip, and getToken then returns null.
 */
package com.renmetia.cryptotoken.device.impl;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.device.StoreInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class StoreInfoImpl implements StoreInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private char letraUnidad;
	private String serial;
	private ManagerType type;
	@JsonIgnore
	private transient ANFCryptoToken token;

	/**
	 * Leaves letraUnidad as the zero char and the other fields null.
	 */
	public StoreInfoImpl() {
		super();
	}

	public StoreInfoImpl(char letraUnidad, ManagerType type, String serial, ANFCryptoToken token) {
		super();
		this.token = token;
		this.letraUnidad = letraUnidad;
		this.serial = serial;
		this.type = type;
	}

	@Override
	public char getLetraUnidad() {
		return letraUnidad;
	}

	@Override
	public String getSerial() {
		return serial;
	}

	@Override
	public ManagerType getType() {
		return type;
	}

	@Override
	public ANFCryptoToken getToken() {
		return token;
	}

}
