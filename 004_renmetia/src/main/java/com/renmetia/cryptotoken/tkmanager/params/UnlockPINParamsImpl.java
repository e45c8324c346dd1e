/*
 * Carries the values for unlocking a PIN (alias, serial, PUK, new PIN and a code) behind the
 * UnlockPINParams getters, with a setter to replace each one.
 */
package com.renmetia.cryptotoken.tkmanager.params;

import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;

public class UnlockPINParamsImpl implements UnlockPINParams {
    private String alias;
    private String serial;
    /**
     * Not set by the constructor, so getCode returns null until setCode is called.
     */
    private String code;
    private char [] puk;
    private char [] newPin;
    
   
    /**
     * The PUK and new PIN arrays are kept by reference, so wiping them afterwards also wipes what
     * the getters return.
     */
    public UnlockPINParamsImpl(String alias, String serial, char [] puk, char [] newPin) {
        super();
        this.alias = alias;
        this.serial = serial;
        this.puk = puk;
        this.newPin = newPin;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public char[] getPuk() {
        return puk;
    }

    public void setPuk(char[] puk) {
        this.puk = puk;
    }

    @Override
    public char[] getNewPin() {
        return newPin;
    }

    public void setNewPin(char[] newPin) {
        this.newPin = newPin;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    
}
