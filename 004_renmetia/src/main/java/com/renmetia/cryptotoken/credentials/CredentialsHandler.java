package com.renmetia.cryptotoken.credentials;

import com.renmetia.cryptotoken.credentials.impl.DefaultCredentialsHandler;
import com.renmetia.cryptotoken.credentials.impl.VisualCredentialsHandler;
import com.renmetia.cryptotoken.ui.message.MessageController;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;

/**
 * Callbacks for SMS sent, errors and failed responses. The static methods give a logging or a
 * visual implementation.
 */
public interface CredentialsHandler {

	/**
	 * Función enviada por cliente para indicar cuando ha sido enviado un código al usuario.
	 * 
	 * @param client
	 * @param certificate
	 */
	public void onSmsConfirmationSent(IClient client, CertificateInfo certificate);

	void onError(Throwable t, String interactionId);

	/**
	 * Se invoca cuando se produce una respuesta que indica que ha ido mal la comunicación.
	 * 
	 * @param msg
	 */
	void onFailedResponse(CredentialResponse msg);

	/**
	 * Construye un manejador de credenciales que simplemente realiza un log de todas las operaciones que se van solicitando.
	 * 
	 * @return CredentialsHandler, manejador por defecto.
	 */
	static CredentialsHandler defaultHandler() {
		// Each call returns a new handler. No instance is shared.
		return new DefaultCredentialsHandler();
	}
	
	/**
	 * Each call wraps the given message controller in a new visual handler.
	 */
	static CredentialsHandler visualHandler(MessageController msgController) {
		return new VisualCredentialsHandler(msgController);
	}
}
