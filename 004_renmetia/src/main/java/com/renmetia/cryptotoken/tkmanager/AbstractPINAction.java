package com.renmetia.cryptotoken.tkmanager;

import java.util.function.Function;

/**
 * Accion ejecutada ante un PIN incorrecto; indica si se muestran mensajes al usuario.
 */
public abstract class AbstractPINAction<T, R> implements Function<T, R> {

	protected boolean showMessages;

	public AbstractPINAction(boolean showMessages) {
		this.showMessages = showMessages;
	}

	public void setShowMessages(boolean showMessages) {
		this.showMessages = showMessages;
	}
}
