/*
 * Loads proxy settings from a properties file in the working directory into JVM system properties,
 * then installs a default Authenticator that answers with the configured proxy user and password.
 * The credentials live in static fields that the Authenticator reads on each request, so a later
 * call changes them for all later requests. Errors are logged, never thrown.
 */
package com.renmetia.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProxyUtils {

	private final static Logger log = Logger.getLogger(ProxyUtils.class);
	static String authUser = "";
	static String authPassword = "";
	static String proxyFile = "proxy.properties";

	/**
	 * Leer un archivo proxy.properties con todas las propiedades de proxy en forma de propiedades de java
	 */
	public static void setProxyFromFile() {
		File proxy = null;
		try {
			// The path resolves against the process working directory; if the file is missing, the
			// current settings stay unchanged.
			proxy = new File(new File(proxyFile).getCanonicalPath());
			log.info("try to set proxy from file: " + proxy.getCanonicalPath());
		} catch (IOException e1) {
			log.error(e1);
		}
		if (proxy != null && proxy.exists()) {
			Properties props = new Properties();
			try {
				try (FileInputStream in = new FileInputStream(proxy)) {
					props.load(in);
				}
				Set<Map.Entry<Object, Object>> set = props.entrySet();
				for (Map.Entry<Object, Object> e : set) {
					// no se registran contrasenas en el log
					log.info("proxy set: " + e.getKey().toString() + "="
							+ (e.getKey().toString().toLowerCase().contains("password") ? "****" : e.getValue().toString()));
					// Every key in the file becomes a system property, not only the proxy keys.
					System.setProperty(e.getKey().toString(), e.getValue().toString());
				}
				String user = props.getProperty("http.proxyUser");
				String pass = props.getProperty("http.proxyPassword");
				// A missing key keeps the earlier value instead of setting it to null, so
				// toCharArray below always has a string.
				if (user != null)
					authUser = user;
				if (pass != null)
					authPassword = pass;
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(authUser, authPassword.toCharArray());
					}
				});
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}

}
