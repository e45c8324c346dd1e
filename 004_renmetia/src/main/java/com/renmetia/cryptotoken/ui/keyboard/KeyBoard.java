/*
 * Opens keyboard dialogs for entering a PIN, PUK, SMS code or free text and returns the entry
 * wrapped in a LoginResult. Each show method builds a fresh KeyBoardConfig from a KeyBoardLangImpl
 * and a KeyBoardTextConfig and sets its flags. It then hands the config and a KeyBoardBehaviour to
 * one StageHandler shared through a static field, and setPrimaryStage reaches that same handler.
 * The basic and sleep variants supply their own behaviour that returns the PIN as a String.
 */
package com.renmetia.cryptotoken.ui.keyboard;

import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.dto.LoginParams;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.impl.PasswordCounterBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.exception.KeyBoardError;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.stage.Stage;

public class KeyBoard
{
	private static final Logger log = Logger.getLogger(KeyBoard.class);

	private static StageHandler stageHandler;

	/**
	 * Created on first use. An IOException from the StageHandler constructor is rethrown as
	 * KeyBoardError, which must be unchecked because the method declares no exception.
	 */
	public static StageHandler getStageHandler()
	{
		if (stageHandler == null)
		{
			try
			{
				stageHandler = new StageHandler();
			} catch (IOException e)
			{
				throw new KeyBoardError(e);
			}
		}
		return stageHandler;
	}

	public static void setPrimaryStage(Stage primaryStage)
	{
		getStageHandler().setPrimaryStage(primaryStage);
	}

	public <LOGINRESULT> LoginResult<LOGINRESULT> showPUKKeyBoard(PasswordContainer pass, LoginParams loginParams, KeyBoardBehaviour<LOGINRESULT> boardBehaviour)
	{
		log.info("showPUKKeyBoard " + loginParams.getTitle());
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		KeyBoardConfig conf = new KeyBoardConfig(lang, KeyBoardTextConfig.createPUKConfig(lang), pass);
		conf.setShowCenterPanel(false);
		// A double PIN turns on both confirmation and validation, and setConfirm also creates the
		// second container if pass2 is null.
		conf.setConfirm(loginParams.isDoublePin());
		conf.setTitle(loginParams.getTitle());
		conf.setValidate(loginParams.isDoublePin());
		return getStageHandler().show(conf, boardBehaviour);
	}

	public <LOGINRESULT> LoginResult<LOGINRESULT> showPINKeyBoard(PasswordContainer pass, LoginParams loginParams, KeyBoardBehaviour<LOGINRESULT> boardBehaviour)
	{
		log.info("showPINKeyBoard " + loginParams.getTitle());
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		KeyBoardConfig conf = new KeyBoardConfig(lang, KeyBoardTextConfig.createPINConfig(lang), pass);
		conf.setShowCenterPanel(false);
		conf.setConfirm(loginParams.isDoublePin());
		conf.setTitle(loginParams.getTitle());
		conf.setValidate(loginParams.isDoublePin());
		return getStageHandler().show(conf, boardBehaviour);
	}

	public LoginResult<String> showBasicKeyBoard(PasswordContainer pass, String title, KeyBoardTextConfig textConf)
	{
		log.info("showBasicKeyBoard " + title);
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		KeyBoardConfig conf = new KeyBoardConfig(lang, textConf, pass);
		conf.setShowCenterPanel(false);
		conf.setConfirm(false);
		conf.setTitle(title);
		conf.setValidate(false);
		// The behaviour's function copies the entered PIN into a new String as the result; the
		// remaining arguments are passed as they stand.
		return getStageHandler().show(conf, new PasswordCounterBehaviour<String>(login -> new LoginResult<String>(new String(login.getPin())), null, 1, 0, title));
	}

	public LoginResult<String> showSleepKeyBoard(PasswordContainer pass, String title, KeyBoardTextConfig textConf, TimeUnit unit, int time)
	{
		log.info("showSleepKeyBoard " + title);
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		KeyBoardConfig conf = new KeyBoardConfig(lang, textConf, pass);
		conf.setShowCenterPanel(false);
		conf.setConfirm(false);
		conf.setTitle(title);
		conf.setValidate(false);
		// The result is delayed by time in the given unit; for example, TimeUnit.SECONDS with 3
		// waits three seconds. An interruption is logged and the PIN is still returned.
		return getStageHandler().show(conf, new PasswordCounterBehaviour<String>(login -> {
			try
			{
				unit.sleep(time);
			} catch (InterruptedException e)
			{
				log.error(e);
			}
			return new LoginResult<String>(new String(login.getPin()));
		}, null, 1, 0, title));
	}

	public LoginResult<Boolean> showSMSKeyBoard(PasswordContainer pass, String title, Consumer<Void> resetPasswordEventHandler, KeyBoardBehaviour<Boolean> boardBehaviour)
	{
		log.info("showSMSKeyBoard " + title);
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		KeyBoardConfig conf = new KeyBoardConfig(lang, KeyBoardTextConfig.createSMSConfig(lang), pass);
		conf.setShowCenterPanel(false);
		conf.setConfirm(false);
		conf.setTitle(title);
		conf.setValidate(false);
		// Stored on the config so the StageHandler receives it together with the other settings.
		conf.setResetPasswordEventHandler(resetPasswordEventHandler);
		return getStageHandler().show(conf, boardBehaviour);
	}

	public <LOGINRESULT> LoginResult<LOGINRESULT> showCertKeyBoard(PasswordContainer pass, LoginParams loginParams, KeyBoardBehaviour<LOGINRESULT> boardBehaviour)
	{
		log.info("showCertKeyBoard " + loginParams.getTitle());
		KeyBoardLangImpl lang = new KeyBoardLangImpl();
		// The PUK texts are used when the login parameters mark a PUK entry, otherwise the PIN
		// texts.
		KeyBoardTextConfig pinConf = loginParams.isPuk() ? KeyBoardTextConfig.createPUKConfig(lang) : KeyBoardTextConfig.createPINConfig(lang);
		KeyBoardConfig conf = new KeyBoardConfig(lang, pinConf, pass);
		// This is the only variant that shows the center panel, and it gives the panel the
		// certificate chain.
		conf.setShowCenterPanel(true);
		conf.setCertificates(loginParams.getChain());
		conf.setConfirm(loginParams.isDoublePin());
		conf.setTitle(loginParams.getTitle());
		conf.setValidate(loginParams.isDoublePin());
		return getStageHandler().show(conf, boardBehaviour);
	}

}
