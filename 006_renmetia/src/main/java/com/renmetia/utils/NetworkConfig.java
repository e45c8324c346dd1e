/*
 * get scans the network interfaces in the order the system returns them. It stops at the first
 * interface that is up, not loopback, not virtual and has a hardware address, and takes that
 * interface's first IPv4 address and its MAC. Interfaces with only IPv6 addresses are passed over.
 * If none qualifies or listing fails, both fields stay null.
 */
package com.renmetia.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Direccion IP y MAC de la primera interfaz de red activa que no es loopback.
 */
public class NetworkConfig {

	private static final Logger log = Logger.getLogger(NetworkConfig.class);

	private InetAddress ipAddress;

	private String macAddress;

	public static NetworkConfig get() {
		NetworkConfig config = new NetworkConfig();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || ni.getHardwareAddress() == null) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						config.ipAddress = address;
						config.macAddress = toMac(ni.getHardwareAddress());
						return config;
					}
				}
			}
		} catch (SocketException e) {
			log.error(e);
		}
		return config;
	}

	private static String toMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			// Example: bytes 0x00, 0x1A and 0xFF give "00-1A-FF". A Byte formatted with %02X
			// prints as unsigned, so negative bytes still take two digits.
			sb.append(String.format("%02X", mac[i]));
			if (i < mac.length - 1) {
				sb.append("-");
			}
		}
		return sb.toString();
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
