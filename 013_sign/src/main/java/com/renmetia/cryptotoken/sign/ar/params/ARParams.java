/*
 * Marker interface: AR parameters are typed apart but add nothing to SMimeParams.
 */
package com.renmetia.cryptotoken.sign.ar.params;

import com.renmetia.cryptotoken.sign.smime.params.SMimeParams;

public interface ARParams extends SMimeParams {

}
