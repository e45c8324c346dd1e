/*
 * Bundles the inputs for a login prompt: an id, a title, the AuthHandler for the target token, two
 * flags and an optional certificate chain. Each one can be read and replaced through plain getters
 * and setters.
 */
package com.renmetia.cryptotoken.tkmanager.dto;

import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;

import java.security.cert.X509Certificate;

public class LoginParams {

    private String id;
    private String title;
    private AuthHandler authHandler;
    private boolean doublePin;
    private boolean isPuk;
    /**
     * Stored as the caller's own array, not a copy, so later changes to its elements show through
     * getChain.
     */
    private X509Certificate[] chain;

	public LoginParams(String id, String title, AuthHandler authHandler, boolean doublePin, boolean isPuk, X509Certificate[] chain) {
		this.id = id;
		this.title = title;
		this.authHandler = authHandler;
		this.doublePin = doublePin;
		this.isPuk = isPuk;
		this.chain = chain;
	}

	/**
	 * Delegates to the full constructor with a null chain, so getChain returns null until setChain
	 * is called.
	 */
	public LoginParams(String id, String title, AuthHandler authHandler, boolean doublePin, boolean isPuk) {
		this(id,title,authHandler,doublePin,isPuk,null);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public AuthHandler getAuthHandler() {
		return authHandler;
	}

	public void setAuthHandler(AuthHandler authHandler) {
		this.authHandler = authHandler;
	}

	public boolean isDoublePin() {
		return doublePin;
	}

	public void setDoublePin(boolean doublePin) {
		this.doublePin = doublePin;
	}

	public boolean isPuk() {
		return isPuk;
	}

	public void setPuk(boolean isPuk) {
		this.isPuk = isPuk;
	}

	public X509Certificate[] getChain() {
        return chain;
    }

    public void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }
}
