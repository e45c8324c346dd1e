package com.renmetia.cryptotoken.tkmanager.token;

/**
 * Interface para las clases que gestionan los tokens.
 *
 */
public interface ANFToken {

    /**
     * Devuelve el PKCS11 asociado al token.
     *
     * @return the PKCS11 associated with the token
     */
    public abstract String getTokenPkcs11 ();

    /**
     * Devuelve el numero de serie del token como String
     * @return the serial number of the token as string
     */
    public abstract String getTokenSerialNumber ();

    /**
     * Needs to be implemented, at the moment always true
     */
    public abstract boolean isTokenInitialized ();
    
    /**
     * ANFTokenAbstract returns these from the device configuration for its type, not from the
     * token.
     */
    public abstract String getPINManufacturer();
    
    public abstract String getPINSOManufacturer();
    
    public abstract String getPINSODefault();
    
    public abstract String getLabelToken();
}
