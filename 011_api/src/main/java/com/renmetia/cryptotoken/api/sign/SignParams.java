/*
 * Empty marker type that bounds the parameter type of ANFSignature and ExtendSignature.
 */
package com.renmetia.cryptotoken.api.sign;

public interface SignParams {
}
