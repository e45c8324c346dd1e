/*
 * Holds settings shared across activations: the sig file and its password, the one-password and
 * connect flags, an optional request URL, a forced-QSCD switch and an optional policy OID mapper.
 * Every field can be changed through a setter, and none is validated.
 */
package com.renmetia.cryptotoken.activation.params;

import java.io.File;
import java.util.function.UnaryOperator;

/**
 * Contains general sig file info during activation process.
 *
 */
public class CommonActivationParams {

    private File sigFile;

    private String sigPassword;

    private boolean onePassword;

    /**
     * Every constructor assigns connect, so this initializer never survives construction.
     */
    private boolean connect = true;

    private String requestURL = null;

    private boolean forcedQSCD = false;

    /**
     * Stays null unless setPolicyOidMapper is called; there is no default here, unlike
     * PoliciesParams, which starts with a QSCDProfileMapper.
     */
    private UnaryOperator<String> policyOidMapper;

    /**
     * Leaves sigFile and sigPassword null until setSigFile and setSigPassword are called.
     */
    public CommonActivationParams(boolean onePassword, boolean connect) {
        this.onePassword = onePassword;
        this.connect = connect;
    }

    public CommonActivationParams(File sigFile, String sigPassword, boolean onePassword, boolean connect) {
        this.sigFile = sigFile;
        this.sigPassword = sigPassword;
        this.onePassword = onePassword;
        this.connect = connect;
    }

    public UnaryOperator<String> getPolicyOidMapper() {
        return policyOidMapper;
    }

    public void setPolicyOidMapper(UnaryOperator<String> policyOidMapper) {
        this.policyOidMapper = policyOidMapper;
    }

    public CommonActivationParams(File sigFile, String sigPassword) {
        // Shorthand that turns on both onePassword and connect.
        this(sigFile, sigPassword, true /* onePassword */, true /* connect */);
    }

    public void setForcedQSCD(boolean forcedQSCD) {
        this.forcedQSCD = forcedQSCD;
    }

    public boolean isForcedQSCD() {
        return forcedQSCD;
    }

    public boolean isOnePassword() {
        return onePassword;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public File getSigFile() {
        return sigFile;
    }

    public void setSigFile(File sigFile) {
        this.sigFile = sigFile;
    }

    public String getSigPassword() {
        return sigPassword;
    }

    public void setSigPassword(String sigPassword) {
        this.sigPassword = sigPassword;
    }

    public void setOnePassword(boolean onePassword) {
        this.onePassword = onePassword;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

}
