/*
 * Holds the state of one keyboard dialog: language and texts, display flags, and up to two
 * password containers for entry and confirmation. current points to the container being filled;
 * firstContainer and confirmContainer switch it, and checkPassword compares both entries when
 * confirmation is on. reset, clearPassword and clear empty the containers, and clear also restores
 * the flags between uses.
 */
package com.renmetia.cryptotoken.ui.keyboard;

import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.log.Logger;

import java.security.cert.X509Certificate;
import java.util.function.Consumer;

public class KeyBoardConfig
{
	private static final Logger log = Logger.getLogger(KeyBoardConfig.class);

	/**
	 * When true the password is typed twice, first into pass1 and then into pass2.
	 */
	private boolean confirm;
	private PasswordContainer pass1, pass2;
	private PasswordContainer current;
	private boolean confirming = false;
	private boolean validate = true;
	private KeyBoardLang lang;
	private KeyBoardTextConfig textConf;
	private boolean showCenterPanel = true;
	private String title;
	private X509Certificate[] certificates;
	private Consumer<Void> resetPasswordEventHandler;

	/**
	 * Confirmation stays off and pass2 stays null until setConfirm is called.
	 */
	public KeyBoardConfig(KeyBoardLang lang, KeyBoardTextConfig textConf, PasswordContainer pass1)
	{
		this.pass1 = pass1;
		this.current = pass1;
		this.lang = lang;
		this.textConf = textConf;
	}

	/**
	 * Unlike the three-argument form, this one turns confirmation on directly.
	 */
	public KeyBoardConfig(KeyBoardLang lang, KeyBoardTextConfig textConf, PasswordContainer pass1, PasswordContainer pass2)
	{
		this(lang, textConf, pass1);
		this.pass2 = pass2;
		this.current = pass1;
		this.confirm = true;
	}

	public boolean isConfirm()
	{
		return confirm;
	}

	public void setConfirm(boolean confirm)
	{
		this.confirm = confirm;
		// pass2 is created even when confirmation is turned off, so it is non-null after any
		// setConfirm call.
		if (pass2 == null)
			pass2 = PasswordContainerFactory.getContainer();
	}

	public PasswordContainer getPass1()
	{
		return pass1;
	}

	public void setPass1(PasswordContainer pass1)
	{
		this.pass1 = pass1;
	}

	public PasswordContainer getPass2()
	{
		return pass2;
	}

	public void setPass2(PasswordContainer pass2)
	{
		this.pass2 = pass2;
	}

	public PasswordContainer getCurrent()
	{
		return current;
	}

	/**
	 * Switches entry to pass2 and marks the confirming phase; when confirmation is off, nothing
	 * changes and null is returned.
	 */
	public PasswordContainer confirmContainer()
	{
		if (confirm)
		{
			confirming = true;
			current = pass2;
			return current;
		}
		return null;
	}

	public PasswordContainer firstContainer()
	{
		confirming = false;
		current = pass1;
		return current;
	}

	public boolean isConfirming()
	{
		return confirming;
	}

	public boolean checkPassword()
	{
		if (confirm)
		{
			// The two passwords are compared with equals; with confirmation off, true is returned
			// without comparing.
			boolean equals = pass1.getPassword().equals(pass2.getPassword());
			log.info("keyboard config checkPassword equals " + equals);
			return equals;
		}
		return true;
	}

	public String getString(String id, Object... args)
	{
		return lang.getString(id, args);
	}

	public KeyBoardTextConfig getTextConf()
	{
		return textConf;
	}

	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	public boolean isValidate()
	{
		return validate;
	}

	public void setShowCenterPanel(boolean showCenterPanel)
	{
		this.showCenterPanel = showCenterPanel;
	}

	public boolean isShowCenterPanel()
	{
		return showCenterPanel;
	}

	public void clearPassword()
	{
		// pass2 is reset here only when confirmation is on, whereas reset() clears both containers
		// regardless of the flag.
		pass1.reset();
		if (confirm && pass2 != null)
		{
			pass2.reset();
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setCertificates(X509Certificate[] chain)
	{
		this.certificates = chain;
	}

	public X509Certificate[] getCertificates()
	{
		return certificates;
	}

	public KeyBoardLang getLang()
	{
		return lang;
	}

	public void setResetPasswordEventHandler(Consumer<Void> resetPasswordEventHandler)
	{
		this.resetPasswordEventHandler = resetPasswordEventHandler;
	}

	public Consumer<Void> getResetPasswordEventHandler()
	{
		return resetPasswordEventHandler;
	}

	public void reset()
	{
		if (pass1 != null)
			pass1.reset();
		
		if (pass2 != null)
			pass2.reset();
		
	}

	public void clear()
	{
		reset();
		// clearPassword runs before setConfirm(false), so it still sees the old confirm flag; the
		// title becomes an empty string rather than null.
		clearPassword();
		setCertificates(null);
		setConfirm(false);
		setShowCenterPanel(false);
		setTitle("");
		setValidate(false);
	}

}
