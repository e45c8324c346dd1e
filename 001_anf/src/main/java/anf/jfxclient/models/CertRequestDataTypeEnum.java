/*
 * Says how a request's key is held: PFX for software or exportable keys, PKCS11 for the rest.
 */
package anf.jfxclient.models;

public enum CertRequestDataTypeEnum {
    PFX, PKCS11
}
