/*
 * Mutable DeviceInfo: getStores returns the live list itself, so callers add StoreInfo entries to
 * it directly.
 */
package com.renmetia.cryptotoken.device.impl;

import com.renmetia.cryptotoken.device.DeviceInfo;
import com.renmetia.cryptotoken.device.StoreInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoImpl implements DeviceInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private List<StoreInfo> stores = new ArrayList<>();
	/**
	 * The zero char is what the no-arg constructor leaves in place.
	 */
	private char letraUnidad = (char) 0;

	public DeviceInfoImpl() {
		super();
	}

	public DeviceInfoImpl(char letraUnidad) {
		super();
		this.letraUnidad = letraUnidad;
	}

	@Override
	public List<StoreInfo> getStores() {
		return stores;
	}

	@Override
	public char getLetraUnidad() {
		return letraUnidad;
	}

}
