/*
 * Looks up localized texts from a fixed resource bundle, reloading the bundle whenever the locale
 * changes so lookups follow getLocale().
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PadesText {
  private Locale locale=Locale.getDefault();
  /**
   * Initialized after locale, since updateBundle reads that field.
   */
  private ResourceBundle bundle=updateBundle();

private ResourceBundle updateBundle() {
  return ResourceBundle.getBundle("com.renmetia.cryptotoken.sign.pades.texts.pades", locale);
}
  /**
   * Returns defValue when the key is absent from the bundle instead of throwing.
   */
  public String getText(final String key,String defValue) {
    String text;
    try {
      text=getText(key);
    } catch (MissingResourceException e) {
      text=null;
    }
    if(text==null){
      text=defValue;
    }
    return text;
  }

public String getText(final String key) {
    String text = bundle.getString(key);
    return text;
  }

  public void setLocale(Locale locale) {
    this.locale=locale;
    bundle=updateBundle();
  }

  public Locale getLocale() {
      return locale;
  }

  /**
   * Prints the signed.by entry under a Spanish default locale, then again after switching locale.
   */
  public static void main(String[] args) {
    Locale.setDefault(new Locale("es", "ES"));
    PadesText padesText=new PadesText();
    padesText.updateBundle();
    String text=padesText.getText("signed.by");
    System.out.println(text);
    padesText.setLocale(new Locale("fr", "ES"));
    text=padesText.getText("signed.by");
    System.out.println(text);
  }
}
