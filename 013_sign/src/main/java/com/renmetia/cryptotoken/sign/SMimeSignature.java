package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.sign.smime.params.SMimeParams;

/**
 * S/MIME signature interface
 */
public interface SMimeSignature extends ANFSignature<SMimeParams> {

}
