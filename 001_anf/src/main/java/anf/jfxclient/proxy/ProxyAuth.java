package anf.jfxclient.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Gives the proxy user and password to the connections that ask for them.
 */
public class ProxyAuth extends Authenticator {
    private final String user;
    private final String password;

    public ProxyAuth(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
