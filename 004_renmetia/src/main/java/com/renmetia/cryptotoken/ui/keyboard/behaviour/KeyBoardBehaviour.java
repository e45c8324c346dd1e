package com.renmetia.cryptotoken.ui.keyboard.behaviour;

import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;

import java.util.function.Consumer;

/**
 * StageHandler reads getResult after the stage closes. If restartOnClose returns true, it shows
 * the keyboard again.
 */
public interface KeyBoardBehaviour<LOGINRESULT> {

	/***
	 * this method will contains the login logic of the applications
	 *
	 * @param authenticationRequest
	 * @param messageConsumer
	 * @return boolean true if keyboard must be closed, false otherwise
	 */
    boolean accept(PrivateKeyLogin authenticationRequest, Consumer<String> messageConsumer);

    /***
     * Invoked when keyboard is closing and ask for the value of returning
     * (intended to provide a logged user or an error)
     */
    LoginResult<LOGINRESULT> getResult();

    /***
     * this method will return if is needed to restart the keyboard after close it
     */
    boolean restartOnClose();

}
