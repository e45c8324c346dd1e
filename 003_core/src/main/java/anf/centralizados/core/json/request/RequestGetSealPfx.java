/*
 * Adds a pin and an EncodeType to the fields inherited from SealCredentialRequest.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestGetSealPfx  extends SealCredentialRequest {

    public String pin;
    public EncodeType encodeType;

}
