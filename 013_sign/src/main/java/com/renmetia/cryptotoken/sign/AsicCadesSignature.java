package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.sign.asic.params.AsicCadesSignatureParams;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;

/**
 * ASIC signature interface for CAdES types
 */
public interface AsicCadesSignature extends
                AsicSignature<ASiCWithCAdESSignatureParameters, CAdESTimestampParameters, AsicCadesSignatureParams> {

}
