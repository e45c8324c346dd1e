/*
 * Pairs a success flag with certificate request info; success defaults to false and the info stays
 * null until set, as happens when a CSR is accepted without sending.
 */
package com.renmetia.cryptotoken.activation.client;

import com.renmetia.cryptotoken.activation.CertRequestInfo;

public class ActivationRequestResult {
    private boolean success;
    private CertRequestInfo certRequestInfoResult;

    public CertRequestInfo getCertRequestInfoResult() {
        return certRequestInfoResult;
    }

    public void setCertRequestInfoResult(CertRequestInfo certRequestInfoResult) {
        this.certRequestInfoResult = certRequestInfoResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
