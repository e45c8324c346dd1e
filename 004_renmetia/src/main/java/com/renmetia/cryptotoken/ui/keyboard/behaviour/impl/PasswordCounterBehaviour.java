/*
 * Wraps a login function with a PIN attempt counter: accept runs loginAction, stores its result
 * and, on failure, advances the counter, while the wrongPIN callback may replace the count after a
 * failed try. Once a failure reaches maxTries, the callback is held back until restartOnClose,
 * which asks for a restart only if the callback resets the count to zero. handlePinIteration turns
 * the count into the message shown on the keyboard.
 */
package com.renmetia.cryptotoken.ui.keyboard.behaviour.impl;

import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class PasswordCounterBehaviour <LOGINRESULT> implements KeyBoardBehaviour<LOGINRESULT>{
	private static final Logger log = Logger.getLogger(PasswordCounterBehaviour.class);

	Function<PrivateKeyLogin, LoginResult<LOGINRESULT>> loginAction;
	Function<Integer, Integer> wrongPIN;

	LoginResult<LOGINRESULT> result;

	int iterator = 0;
	int maxTries;
	int start;
	String id;

	Supplier<Boolean> restartOnClose = () -> false;

	public PasswordCounterBehaviour(Function<PrivateKeyLogin, LoginResult<LOGINRESULT>> loginAction, Function<Integer, Integer> wrongPIN, int maxTries, int start, String id) {
		this.loginAction = loginAction;
		this.wrongPIN = wrongPIN;
		this.maxTries = maxTries;
		this.start = start;
		this.id = id;
		this.iterator = start;
	}

	Supplier<Boolean> wrongPin = () -> {
		boolean restart = false;
		try {
			if (wrongPIN != null) {
				Integer iteration = wrongPIN.apply(iterator);
				if (iteration != null) {
					// Example with maxTries 3: after the third failure iterator is 3, so a
					// callback returning 0 restarts the keyboard and the count starts over.
					restart = iterator >= maxTries && iteration == 0;
					iterator = iteration;
					// start drops to the lowest count seen, so handlePinIteration compares against
					// the reset count.
					if (this.start > iterator) {
						this.start = iterator;
					}
				}
			}

			log.info("checkPassword:(iterator <= tries) " + iterator + " <= " + maxTries);
		} catch (Throwable e) {
			result = new LoginResult<>(e);
		}
		return restart;
	};

	@Override
	public boolean accept(PrivateKeyLogin login, Consumer<String> messageConsumer) {
		boolean success = false;
		boolean exit = false;
		// Past maxTries no login is tried; a PINLOCKEDException result is stored and false is
		// returned, so the keyboard stays open.
		if (iterator <= maxTries) {
			try {
				try {
					LoginResult<LOGINRESULT> loginResult = loginAction.apply(login);
					// A null result counts as a failed try.
					if (loginResult == null) {
						throw new ANFPrivateKeyException();
					}
					result = loginResult;
					if (loginResult.getError() != null) {
						throw loginResult.getError();
					}
					exit = true;
					success = true;
				} catch (Exception e) {
					Throwable cursor = e.getCause();
					// Walks causes from the second level down, stopping at a self-referencing
					// cause; a message containing CKR_PIN_LOCKED sets iterator to maxTries, which
					// the increment below turns into maxTries + 1.
					while(cursor != null && cursor.getCause() != null && cursor.getCause() != cursor) {

						if (cursor.getCause().getMessage() != null && cursor.getCause().getMessage().contains("CKR_PIN_LOCKED")) {
							iterator = maxTries;
							break;
						}
						cursor = cursor.getCause();
					}
					iterator++;
					log.error(e);
					success = false;
					exit = iterator >= maxTries;
				}
				if (!success && !exit) {
					wrongPin.get();
				} else if (!success) {
					// On the last failed try the callback is deferred to restartOnClose instead of
					// running now.
					restartOnClose = wrongPin;
				}
			} catch (Throwable e) {
				result = new LoginResult<>(e);
				iterator++;
			}
		} else {
			result = new LoginResult<>(new PINLOCKEDException());
		}
		String message = handlePinIteration();
		if (message != null) {
			messageConsumer.accept(message);
		}
		return exit;
	}

	@Override
	public LoginResult<LOGINRESULT> getResult() {
		return result;
	}

    public String handlePinIteration() {
    	String text = null;
		 if (iterator > start) {
			 String message = Confis.get().getString("PIN_INCORRECT");
			 String lastAttempt = Confis.get().getString("LAST_TRY");
			 String maxAttempts = Confis.get().getString("MAX_TRIES");
			 Confis.get().getString("ERROR");
			 // With maxTries 3, a count of 2 adds the LAST_TRY text and a count of 3 or more adds
			 // the MAX_TRIES text.
			 if (iterator == maxTries - 1) {
				 message += ". " + lastAttempt;
			 }
			 if (iterator >= maxTries) {
				 text = message + ". " + maxAttempts;
			 } else {
				 text = message;
			 }
		  }
		  return text;
	 }

	@Override
	public boolean restartOnClose() {
		return restartOnClose.get();
	}

}
