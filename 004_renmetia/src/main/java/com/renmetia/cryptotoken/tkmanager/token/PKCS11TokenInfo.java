/*
 * Adapts PKCS#11 token info to TokenInfo, turning the model and manufacturer ID byte fields into
 * strings with the platform default charset, untrimmed.
 */
package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

public class PKCS11TokenInfo implements TokenInfo{

    CK_TOKEN_INFO info;

    public PKCS11TokenInfo(CK_TOKEN_INFO info){
        this.info=info;
    }

    public String getModel() {
        return new String(info.getModel());
    }

    public String getManufacturerID() {
        return new String(info.getManufacturerID());
    }

}
