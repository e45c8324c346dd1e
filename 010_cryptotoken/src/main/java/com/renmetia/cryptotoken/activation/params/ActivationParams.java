/*
 * Declares what an activation run reads: the token manager, the connect and password flags, the
 * request URL and the forced-QSCD switch. It also declares setters that record the CSR store file,
 * the decoded sig-file result, the policies and an alias on the same object.
 */
package com.renmetia.cryptotoken.activation.params;

import com.renmetia.cryptotoken.activation.csr.params.PoliciesParams;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.tkmanager.TKManager;

import java.io.File;

/**
 * Input parameters for the activation process.
 * <p>
 * Defines several data to be used during activation process.
 */
public interface ActivationParams {

    TKManager token();

    boolean isConnect();

    boolean isOnePassword();

    String getRequestURL();

    void setCsrStore(File csrStore);

    File getCsrStore();

    boolean isForcedQSCD();

    /**
     * Exposes the shared settings; the flag and URL getters here have the same names as the
     * accessors on CommonActivationParams.
     */
    CommonActivationParams commonParams();

    SigFileDecodingResult getDecodeSigFileResult();

    void setDecodeSigFileResult(SigFileDecodingResult decodeSigFileResult);

    PoliciesParams getPoliciesParams();

    void setPoliciesParams(PoliciesParams policiesParams);

    String getAlias();

    void setAlias(String alias);

}
