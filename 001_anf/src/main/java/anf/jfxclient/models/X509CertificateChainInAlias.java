package anf.jfxclient.models;

import java.security.cert.X509Certificate;

/**
 * Certificate chain found in a key store and the alias holding it.
 */
public class X509CertificateChainInAlias {
    private X509Certificate[] certificates;
    private String alias;

    public X509CertificateChainInAlias() {
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
