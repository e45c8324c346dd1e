/*
 * Loads the "update" resource bundle when the class is first used. It looks up texts by key and
 * fills their String.format placeholders.
 */
package com.renmetia.autoupdate.text;

import java.util.Locale;
import java.util.ResourceBundle;

public class Texts {

	private static ResourceBundle bundle = ResourceBundle.getBundle("update");

	
	public static ResourceBundle getBundle() {
		if(bundle ==null) {
			bundle = ResourceBundle.getBundle("update", Locale.getDefault());
			if(bundle==null)
				bundle = ResourceBundle.getBundle("update", new Locale("es", "ES"));
		}
		return bundle;
	}

	public static String getText(String key, Object... vars) {
		String string = getBundle().getString(key);
		if(string!=null)
			return String.format(string, vars);
		return null;
	}
}
