/*
 * Plain holder for one certificate's display values (name, locator, activation date and state),
 * all of which can be changed after construction.
 */
package anf.jfxclient.models;

public class CertsTableData {
    private String certificate;
    private String locator;
    /**
     * Kept as ready-made text rather than a Date, so this class does no formatting, and any
     * ordering by this field is by string.
     */
    private String activationDate;
    /**
     * The only field kept as a typed value rather than as text.
     */
    private CertState certState;

    public CertsTableData(String certificate, String locator, String activationDate, CertState certState) {
        this.certificate = certificate;
        this.locator = locator;
        this.activationDate = activationDate;
        this.certState = certState;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public CertState getCertState() {
        return certState;
    }

    public void setCertState(CertState certState) {
        this.certState = certState;
    }
}
