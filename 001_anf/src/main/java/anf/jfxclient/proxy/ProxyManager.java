/*
 * Points the JVM at either a manually given HTTP and HTTPS proxy or the operating system's proxy
 * settings by setting or clearing the standard networking system properties, so the choice applies
 * to connections opened afterwards.
 */
package anf.jfxclient.proxy;

import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;

import java.net.Authenticator;

public class ProxyManager {

    public static void configureProxy(Boolean manual, String host, String proxyPort, String username, String password) {
        // manual is unboxed here, so it must not be null.
        if (manual) {
            System.setProperty("java.net.useSystemProxies", "false");
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", proxyPort);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", proxyPort);
            // Credentials become the process-wide default Authenticator only when both are
            // non-empty; otherwise an earlier default stays in place.
            if (username != null && !username.equalsIgnoreCase("") && password != null && !password.equalsIgnoreCase("")) {
                Authenticator.setDefault(new ProxyAuth(username, password));
            }
            Log4jFacade.log(ProxyManager.class, "Proxy Settings: Host=" + host + "\nPort=" + proxyPort, LogType.INFO);

        } else {
            System.setProperty("java.net.useSystemProxies", "true");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
