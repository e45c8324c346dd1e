package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.sign.ar.params.ARParams;

/**
 * AR signature interface
 */
public interface ARSignature extends ANFSignature<ARParams> {

}
