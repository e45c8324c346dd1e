/*
 * Pairs a change flag with an alias; the only constructor always overwrites the field defaults.
 */
package anf.jfxclient.models;

public class DownloadCertificateResult {
    boolean change = false;
    String alias = "";

    public DownloadCertificateResult(boolean change, String alias) {
        this.change = change;
        this.alias = alias;
    }

    public boolean isChange() {
        return change;
    }

    public String getAlias() {
        return alias;
    }
}
