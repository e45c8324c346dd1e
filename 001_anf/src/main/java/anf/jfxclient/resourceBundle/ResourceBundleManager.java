/*
 * Supplies the application, request-data and exceptions resource bundles for the current language,
 * falling back to English when the default locale has none, and lets the language be switched at
 * runtime.
 */
package anf.jfxclient.resourceBundle;

import anf.jfxclient.JFXClientMain;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleManager {

    private static ResourceBundle applicationBundle;
    private static ResourceBundle requestBundle;
    private static ResourceBundle exceptionsBundle;

    public static ResourceBundle getApplicationBundle() {
        return initBundle(applicationBundle, "bundles.applicationBundle");
    }

    public static ResourceBundle getRequestBundle() {
        return initBundle(requestBundle, "bundles.requestDataBundle");
    }

    public static ResourceBundle getExceptionsBundle() {
        return initBundle(exceptionsBundle, "bundles.exceptionsBundle");
    }

    /**
     * The loaded bundle is assigned only to the parameter, so the getters never fill the static
     * fields; those are set only by setLanguage, and until then each getter call looks the bundle
     * up again.
     */
    private static ResourceBundle initBundle(ResourceBundle bundle, String baseName) {
        if (bundle == null) {
            Locale locale = Locale.getDefault();
            try {
                bundle = ResourceBundle.getBundle(baseName, locale);
            } catch (Exception e) {
                // Only a missing bundle triggers the English retry; any other failure is rethrown
                // unchecked.
                if (e instanceof MissingResourceException) {
                    bundle = ResourceBundle.getBundle(baseName, new Locale("en"));
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        return bundle;
    }

    public static void setLanguage(String lang) {
        Locale l = new Locale(lang);
        requestBundle = ResourceBundle.getBundle("bundles.requestDataBundle", l);
        applicationBundle = ResourceBundle.getBundle("bundles.applicationBundle", l);
        exceptionsBundle = ResourceBundle.getBundle("bundles.exceptionsBundle", l);
    }

    public static void changeLanguage(String lang) {
        setLanguage(lang);
        JFXClientMain.initStage();
    }

    /**
     * A null key gives "Unknown Error", and a key absent from the exceptions bundle is returned
     * unchanged, so an unknown key is shown as the key itself.
     */
    public static String getErrorMessage(String key) {
        System.out.println(key == null);
        System.out.println(key);
        if (key == null) {
            return "Unknown Error";
        }
        if (getExceptionsBundle().containsKey(key)) {
            return getExceptionsBundle().getString(key);
        }
        return key;
    }
}
