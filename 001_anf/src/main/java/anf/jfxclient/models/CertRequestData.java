/*
 * Holds everything known about one certificate request: its locator and codes, profile name, card
 * details, state, activation date, and either a profile-based request or a WSAR request. The
 * constructors and setCertAuthData derive the CSR and PFX file paths from the locator, and the
 * profile and WSAR constructors also pick the request type. Jackson writes only the fields that
 * are non-null and not ignored, so the PIN, key hash, CertProfile and file paths stay in memory
 * only.
 */
package anf.jfxclient.models;

import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.json.DataCertRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class holds the data regarding each certificate request
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CertRequestData {
    @JsonIgnore
    private String publicKeyHash;
    private CertAuthData certAuthData;
    private String certRequestProfile;
    private String smartCardType;
    private String serialNumber;
    private String alias;
    /**
     * Kept as a char array and left out of the JSON file.
     */
    @JsonIgnore
    private char[] pin;
    @JsonIgnore
    private CertProfile certProfile;
    /**
     * Not serialized; when Jackson reads certAuthData it calls setCertAuthData, which rebuilds
     * both paths from the locator.
     */
    private @JsonIgnore
    File csr;
    private @JsonIgnore
    File pfx;
    /**
     * Left null by the first two constructors until setRequestType is called.
     */
    private CertRequestDataTypeEnum requestType;
    private CertState certState;
    private Date activationDate;
    private CertRequest certProfileRequest;
    private DataCertRequest wsarRequest;

    public CertRequestData() {
    }

    public CertRequestData(CertAuthData certAuthData) {
        this.certAuthData = certAuthData;

        // Paths follow <app data dir>/ANFCM repository/<locator>/<locator>.csr and .pfx, so
        // locator ABC123 gives ANFCM repository/ABC123/ABC123.pfx; a null certAuthData or locator
        // throws NullPointerException here.
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certAuthData.getLocator());
        this.csr = new File(certRepository, certAuthData.getLocator() + ".csr");
        this.pfx = new File(certRepository, certAuthData.getLocator() + ".pfx");
        this.alias = "";
    }

    public CertRequestData(CertAuthData certAuthData, String profile) {
        this(certAuthData);
        this.certRequestProfile = profile;
    }

    public CertRequestData(CertAuthData certAuthData, CertRequest certProfileRequest) {
        this(certAuthData);
        this.certProfileRequest = certProfileRequest;
        this.certRequestProfile = certProfileRequest.getProfile();
        // This is a case-sensitive substring test: a profile containing PSD2 or ALTO, such as
        // QSEAL_PSD2, gives PKCS11, and any other profile gives PFX.
        this.requestType = !certRequestProfile.contains("PSD2") && !certRequestProfile.contains("ALTO") ?
                CertRequestDataTypeEnum.PFX : CertRequestDataTypeEnum.PKCS11;
    }

    public CertRequestData(CertAuthData userLogin, DataCertRequest wsarRequest) {
        this(userLogin);
        this.wsarRequest = wsarRequest;
        this.certRequestProfile = wsarRequest.getCertType().name();
        // Only the SOFTWARE and EXPORTABLE modalities give PFX; every other modality, QSCD
        // included, gives PKCS11, and so does a null modality.
        this.requestType = wsarRequest.getCertModality() != CertificateModality.SOFTWARE &&
                wsarRequest.getCertModality() != CertificateModality.EXPORTABLE ? CertRequestDataTypeEnum.PKCS11 : CertRequestDataTypeEnum.PFX;
    }

    public DataCertRequest getWsarRequest() {
        return wsarRequest;
    }

    public CertRequest getCertProfileRequest() {
        return certProfileRequest;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public String formattedActivationDate() {
        // activationDate must be set first; a time of 14:05 is rendered as 2:05 followed by the
        // locale's AM or PM marker.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy - h:mm a");
        return formatter.format(activationDate);
    }

    public void setCertProfileRequest(CertRequest certProfileRequest) {
        this.certProfileRequest = certProfileRequest;
    }

    public String getCertRequestProfile() {
        return certRequestProfile;
    }

    public String getSmartCardType() {
        return smartCardType;
    }

    public void setSmartCardType(String smartCardType) {
        this.smartCardType = smartCardType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public CertAuthData getCertAuthData() {
        return certAuthData;
    }

    public void setCertAuthData(CertAuthData certAuthData) {
        this.certAuthData = certAuthData;
        // Uses the same path derivation as the constructor, so a new locator moves both file
        // paths; the alias is left as it was.
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certAuthData.getLocator());
        this.csr = new File(certRepository, certAuthData.getLocator() + ".csr");
        this.pfx = new File(certRepository, certAuthData.getLocator() + ".pfx");
    }

    public File getCsr() {
        return csr;
    }

    public void setCsr(File csr) {
        this.csr = csr;
    }

    public File getPfx() {
        return pfx;
    }

    public void setPfx(File pfx) {
        this.pfx = pfx;
    }

    public CertRequestDataTypeEnum getRequestType() {
        return requestType;
    }

    public void setRequestType(CertRequestDataTypeEnum requestType) {
        this.requestType = requestType;
    }

    public CertState getCertState() {
        return certState;
    }

    public void setCertState(CertState certState) {
        this.certState = certState;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public char[] getPin() {
        return pin;
    }

    public void setPin(char[] pin) {
        this.pin = pin;
    }

    public CertProfile getCertProfile() {
        return certProfile;
    }

    public void setCertProfile(CertProfile certProfile) {
        this.certProfile = certProfile;
    }

    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    public void setPublicKeyHash(String publicKeyHash) {
        this.publicKeyHash = publicKeyHash;
    }

    public void setCertRequestProfile(String certRequestProfile) {
        this.certRequestProfile = certRequestProfile;
    }

    @Override
    public String toString() {
        // Prints one field per line; null fields print as the text null, but a null certAuthData
        // throws.
        return this.certAuthData.getLocator() + " \n"
                + this.certRequestProfile + " \n"
                + this.certState + " \n"
                + this.smartCardType + " \n"
                + this.serialNumber + " \n"
                + this.alias + " \n"
                + this.pfx + " \n"
                + this.csr + " \n"
                + this.requestType + " \n"
                + this.activationDate + " \n";
    }

    public @JsonIgnore
    boolean isArCert() {
        // Only the WSAR constructor sets wsarRequest and there is no setter, so this marks
        // requests built from a WSAR request.
        return wsarRequest != null;
    }

    public @JsonIgnore
    boolean smartCardRequired() {
        // This is an exact, case-insensitive match, unlike the substring test in the constructor:
        // qseal_psd2 passes, but QSEAL_PSD2_X fails here even though the constructor marks it
        // PKCS11.
        boolean ok = this.certRequestProfile != null && (this.certRequestProfile.equalsIgnoreCase("QSEAL_PSD2") || this.certRequestProfile.equalsIgnoreCase("QSEAL_AP_ALTO"));
        // For WSAR requests with any other profile, only the QSCD modality requires a card.
        if (!ok && wsarRequest != null) {
            ok = wsarRequest.getCertModality() == CertificateModality.QSCD;
        }
        return ok;
    }
}
