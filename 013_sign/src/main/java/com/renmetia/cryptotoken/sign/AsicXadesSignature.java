package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.sign.asic.params.AsicXadesSignatureParams;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.xades.XAdESTimestampParameters;

/**
 * ASIC signature interface for XADES types
 */
public interface AsicXadesSignature extends
                AsicSignature<ASiCWithXAdESSignatureParameters, XAdESTimestampParameters, AsicXadesSignatureParams> {

}
