/*
 * Implements KeyBoardLang by delegating every call to the shared Confis configuration, so a
 * language set here also applies to every other Confis user.
 */
package com.renmetia.cryptotoken.ui.keyboard;

import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.config.LANG;

public class KeyBoardLangImpl implements KeyBoardLang
{
	@Override
	public void setLang(String lang)
	{
		// The name must match a LANG constant name, the same form that getLang returns.
		Confis.get().setLang(LANG.valueOf(lang));
	}

	@Override
	public String getLang()
	{
		return Confis.get().getLang().name();
	}

	@Override
	public String getString(String id, Object... args)
	{
		return Confis.get().getString(id, args);
	}
}
