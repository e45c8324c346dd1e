package com.renmetia.cryptotoken.sign.smime.params;

import com.renmetia.cryptotoken.sign.cades.params.CadesParams;

/**
 * Parametros para firma SMIME (CMS). Extiende CadesParams.
 */
public interface SMimeParams extends CadesParams {

    /**
     * The mention is written as the last field of the description on the new signature part.
     */
    String getMention();

    void setMention(String mention);

}
