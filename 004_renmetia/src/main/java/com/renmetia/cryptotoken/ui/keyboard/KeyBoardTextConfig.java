/*
 * Holds the eight texts a keyboard dialog shows: field label and prompt, certificate holder label,
 * help, and error messages for mismatch, empty, wrong length and invalid entries. The static
 * factories fill them from localized message keys for PIN, PUK or SMS entry. The length and
 * invalid messages double as String.format patterns that take a minimum length. clear empties
 * every text between uses.
 */
package com.renmetia.cryptotoken.ui.keyboard;

public class KeyBoardTextConfig
{
	private String passLabel;
	private String passFieldPrompt;
	private String passDontMatch;
	private String passEmpty;
	private String passLength;
	private String passInvalid;
	private String certNameLabel;
	private String help;

	public KeyBoardTextConfig()
	{
		// Fixed Spanish defaults; help is left null in this constructor.
		passLabel = "PIN:";
		passFieldPrompt = "PIN";
		passDontMatch = "los passwords no coinciden";
		passEmpty = "debe introducir un password";
		passLength = "el pass debe tener 8 digitos";
		passInvalid = "el pass es invalido";
		certNameLabel = "Titular del certificado:";
	}

	public KeyBoardTextConfig(String passLabel, String passFieldPrompt, String passDontMatch, String passEmpty, String passLength, String passInvalid, String certNameLabel,
			String help)
	{
		this.passLabel = passLabel;
		this.passFieldPrompt = passFieldPrompt;
		this.passDontMatch = passDontMatch;
		this.passEmpty = passEmpty;
		this.passLength = passLength;
		this.passInvalid = passInvalid;
		this.certNameLabel = certNameLabel;
		this.help = help;
	}

	public static KeyBoardTextConfig createPINConfig(KeyBoardLang lang)
	{
		return new KeyBoardTextConfig(
		/* passLabel */lang.getString("246"),
		/* passFieldPrompt */lang.getString("247"),
		/* passDontMatch */lang.getString("PINnoMatch"),
		/* passEmpty */lang.getString("PINempty"),
		/* passLength */lang.getString("PINlength"),
		/* passInvalid */lang.getString("PINinvalid"),
		/* certNameLabel */lang.getString("titular"),
		/* help */lang.getString("default.pin.help"));
	}

	/**
	 * Same layout as the PIN config, but every PIN-specific key is swapped for its PUK
	 * counterpart; the holder label is shared.
	 */
	public static KeyBoardTextConfig createPUKConfig(KeyBoardLang lang)
	{
		return new KeyBoardTextConfig(
		/* passLabel */lang.getString("246-PUK"),
		/* passFieldPrompt */lang.getString("247-PUK"),
		/* passDontMatch */lang.getString("PUKnoMatch"),
		/* passEmpty */lang.getString("PUKempty"),
		/* passLength */lang.getString("PUKlength"),
		/* passInvalid */lang.getString("PUKinvalid"),
		/* certNameLabel */lang.getString("titular"),
		/* help */lang.getString("default.puk.help"));
	}

	public static KeyBoardTextConfig createSMSConfig(KeyBoardLang lang)
	{
		// The SMS texts reuse the PIN error messages, so only the label, prompt and help differ.
		return new KeyBoardTextConfig(
		/* passLabel */lang.getString("sms"),
		/* passFieldPrompt */lang.getString("smscode"),
		/* passDontMatch */lang.getString("PINnoMatch"),
		/* passEmpty */lang.getString("PINempty"),
		/* passLength */lang.getString("PINlength"),
		/* passInvalid */lang.getString("PINinvalid"),
		/* certNameLabel */lang.getString("titular"),
		/* help */lang.getString("default.sms.help"));
	}

	public String getPassLabel()
	{
		return passLabel;
	}

	public String getPassFieldPrompt()
	{
		return passFieldPrompt;
	}

	public String getPassDontMatch()
	{
		return passDontMatch;
	}

	public String getPassEmpty()
	{
		return passEmpty;
	}

	public String getPassLength(int minLength)
	{
		// The stored text is used as a format pattern. Arguments without a matching specifier are
		// ignored, so the default text, which has no specifier, comes back unchanged from
		// getPassLength(8).
		return String.format(passLength, minLength);
	}

	public String getPassInvalid(int minLength)
	{
		// Same formatting rule as getPassLength(int), applied to the invalid-entry text.
		return String.format(passInvalid, minLength);
	}

	public String getCertNameLabel()
	{
		return certNameLabel;
	}

	public void setCertNameLabel(String certNameLabel)
	{
		this.certNameLabel = certNameLabel;
	}

	public String getHelp()
	{
		return help;
	}

	public String getPassLength()
	{
		// Returns the raw pattern without formatting.
		return passLength;
	}

	public void setPassLength(String passLength)
	{
		this.passLength = passLength;
	}

	public String getPassInvalid()
	{
		return passInvalid;
	}

	public void setPassInvalid(String passInvalid)
	{
		this.passInvalid = passInvalid;
	}

	public void setPassLabel(String passLabel)
	{
		this.passLabel = passLabel;
	}

	public void setPassFieldPrompt(String passFieldPrompt)
	{
		this.passFieldPrompt = passFieldPrompt;
	}

	public void setPassDontMatch(String passDontMatch)
	{
		this.passDontMatch = passDontMatch;
	}

	public void setPassEmpty(String passEmpty)
	{
		this.passEmpty = passEmpty;
	}

	public void setHelp(String help)
	{
		this.help = help;
	}

	public void clear()
	{
		// Sets all eight texts to empty strings rather than null, so the getters and formatting
		// methods keep returning non-null text.
		certNameLabel = "";
		help = "";
		passDontMatch = "";
		passEmpty = "";
		passFieldPrompt = "";
		passInvalid = "";
		passLabel = "";
		passLength = "";
	}
}
