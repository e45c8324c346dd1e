/*
 * Language selection and localized, argument-filled message lookup for keyboard dialogs.
 */
package com.renmetia.cryptotoken.ui.keyboard;

public interface KeyBoardLang
{

	void setLang(String lang);

	String getLang();

	String getString(String id, Object... args);

}
