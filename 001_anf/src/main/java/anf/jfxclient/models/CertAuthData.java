/*
 * Pairs a request's locator with its SMS and email authorization codes; Jackson ignores the codes,
 * so an instance read back from file has them null until the setters fill them again.
 */
package anf.jfxclient.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * This class handles the locator and the authorization codes.
 * Only the locator is stored on file.
 */

public class CertAuthData {
    /**
     * Key by which requests are matched, and under which their CSR and PFX files are named.
     */
    private String locator;
    @JsonIgnore
    private String smsCode;
    @JsonIgnore
    private String emailCode;

    public CertAuthData() {
    }

    public CertAuthData(String locator, String smsCode, String emailCode) {
        this.locator = locator;
        this.smsCode = smsCode;
        this.emailCode = emailCode;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getEmailCode() {
        return emailCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }
}
