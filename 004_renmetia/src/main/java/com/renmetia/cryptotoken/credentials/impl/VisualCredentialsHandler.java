/*
 * Interactive credentials handler. When the service has sent an SMS code, it shows a keyboard
 * dialog to read the code, checks the code with the service, and throws
 * `CertificateCredentialException` if the code is late, wrong or missing. The dialog can also ask
 * the service to resend the SMS. Failed responses throw, and errors are shown to the user in a
 * message dialog.
 */
package com.renmetia.cryptotoken.credentials.impl;

import com.renmetia.cryptotoken.api.sign.exception.CertificateCredentialException;
import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.credentials.CredentialErrorTranslator;
import com.renmetia.cryptotoken.credentials.CredentialsHandler;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.ui.keyboard.KeyBoard;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.impl.PasswordCounterBehaviour;
import com.renmetia.cryptotoken.ui.message.MessageController;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;
import com.renmetia.ws.credential.json.model.Response;

public class VisualCredentialsHandler implements CredentialsHandler{
	private static final Logger log = Logger.getLogger(VisualCredentialsHandler.class);
	private MessageController msgController;
	
	public VisualCredentialsHandler (MessageController msgController) {
		this.msgController = msgController;
	}

	@Override
	public void onSmsConfirmationSent (IClient client, CertificateInfo certInfo) {
		try {
			// The typed code goes through a char array and back to a String before parsing;
			// non-numeric input fails in `Integer.valueOf` and is rewrapped below.
			String pass = getVerificationCode(client, certInfo);
			char[] password = pass.toCharArray();
			String code = new String(password);
			CredentialResponse resp = client.checkCode(Integer.valueOf(code), certInfo.getSerialCert());
			if(resp.isSucceded()){
				// Same order as the controller's `checkCode`: a timed-out check fails even when
				// the value is not KO.
				if (resp.getResult().getCause().name().equals("OUT_OF_CHECKING_TIME")){ 
					throw new CertificateCredentialException(resp.getResult().getCause().name());
				} else {
					if (resp.getResult().getValue().equals("KO")) {
						throw new CertificateCredentialException("ERR_WRONG_CODE");
					}
					else {
							log.info("CODE SMS OK " + certInfo.getSerialCert());
					}
				}			
			} else {
				// `onFailedResponse` always throws, so a failed check never returns normally.
				onFailedResponse(resp);
			}
		} catch (CertificateCredentialException e) {
			throw e;
		} catch (Exception e) {
			throw new CertificateCredentialException(e.getMessage());
		}
	}
	
	private String translateErrorCode (String errorCode) {
		return CredentialErrorTranslator.translateErrorMessage(errorCode);
	}

	@Override
	public void onFailedResponse(CredentialResponse resp) {
		Response result = resp.getResult();
		throw new CertificateCredentialException("ERR_CREDENTIAL_RESPONSE_FAILED", 
				result == null ? null : new Exception(result.getCause() + ":" + result.getType() + ":" + result.getServerError().name()));
	}

	@Override
	public void onError(Throwable error, String message) {
		// Shows the translated message prepared by the controller under the title "Error".
		msgController.showErrorMessage(message, "Error");
	}
	
	public String getVerificationCode(IClient client, CertificateInfo certInfo) {
		// The keyboard writes the typed code into this container, and it is read back after the
		// dialog closes.
		PasswordContainer passwordContainer = PasswordContainerFactory.getContainer();
		KeyBoard board = new KeyBoard();
		String title = translateErrorCode("TITLE_SMS");
		
		KeyBoardBehaviour<Boolean> boardBehaviour = new PasswordCounterBehaviour<Boolean>(control -> {
			// The attempt counts as successful whenever a PIN was entered; the code itself is
			// checked later by the service.
			Boolean result = control.getPin() != null;
			return new LoginResult<Boolean>(result);
		}, null, 1, 0, title);
		
		// the keyboard's extra action asks the service to resend the SMS code
		LoginResult<Boolean> result = board.showSMSKeyBoard(passwordContainer, title, event -> {
			CredentialResponse resp2 = client.sendCodeSms(certInfo.getSerialCert());
			// Both outcomes of the resend are shown with `showErrorMessage`, using translated
			// keys.
			if(resp2.isSucceded() && resp2.getResult().getValue().equals("OK"))
				msgController.showErrorMessage(translateErrorCode("SMS_RESENT_OK"), "Error");
			else
				msgController.showErrorMessage(translateErrorCode("SMS_RESENT_FAILED"), "Error");
				
		}, boardBehaviour);
		
		// A false result, meaning no PIN was entered, ends the check with ERR_NO_SMS_CODE.
		if(!result.getResult()) {
			throw new CertificateCredentialException("ERR_NO_SMS_CODE");
		}
		
		return passwordContainer.getPassword();
	}

}
