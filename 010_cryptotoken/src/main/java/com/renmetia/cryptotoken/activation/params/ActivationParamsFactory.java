package com.renmetia.cryptotoken.activation.params;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.activation.params.impl.TokenActivationParams;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManager;

/**
 * Factory to produce activation params.
 *
 */
public interface ActivationParamsFactory {

    /**
     * Resolves the token manager by serial number, then delegates to the two-argument overload.
     */
    static ActivationParams activationParams(CommonActivationParams commonParams, ANFCryptoToken cryptoToken, String serialNumber) {
        TKManager tkManager = cryptoToken.findTokenBySerialNumber(serialNumber);
        return activationParams(commonParams, tkManager);
    }

    static ActivationParams activationParams(CommonActivationParams commonParams, TKManager tkManager) {
        return new TokenActivationParams(commonParams, tkManager);
    }

    /**
     * Return new activation params for the token at the given slot of the given manager type.
     *
     * @return new instance of TokenActivationParams
     * @throws Throwable in case of error
     */
    static TokenActivationParams activationParams(CommonActivationParams commonParams, ManagerType managerType, int slot) throws Throwable {
        // Takes the crypto token for the manager type from the shared ANFControl, then the manager
        // at the given slot. Unlike the other overloads, it returns the concrete
        // TokenActivationParams type.
        ANFCryptoToken cryptoToken = ANFControl.get().getInstance(managerType);

        TKManager tkManager = cryptoToken.getTKManager(slot);
        return new TokenActivationParams(commonParams, tkManager);
    }

}
