/*
 * Token manager for a Bit4id device on one PKCS#11 slot, built on the PKCS11 superclass with a
 * P11Manager and slot number. Besides the inherited key and certificate operations, it reads and
 * writes a PIN-protected data file on the card. Both file calls prompt for a PIN through
 * KeyBoardHandler and pass it to the token field cast to ANFTokenBit4Id.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.token.ANFTokenBit4Id;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.KeyStoreException;

public class TKManagerBit4id extends TKManagerPKCS11 {

    private static final Logger log = Logger.getLogger(TKManagerBit4id.class);

    /**
     * Sets the PIN and PUK try limits to 3 and 1 after the superclass constructor has run, so they
     * replace any values set there.
     */
    protected TKManagerBit4id(P11Manager p11, long slot) throws KeyStoreException, IOException {
        super(p11, slot);
        MAX_PIN = 3;
        MAX_PUK = 1;
    }

    @Override
    protected PKCS11Type getType() {
        return PKCS11Type.Bit4id;
    }

    /**
     * The prompt id is the token serial plus "-write-pin", which keeps write and read prompts
     * apart. Any failure, including a cast error, is logged and rethrown as IllegalStateException.
     */
    public void writeFile(byte[] data) {
        String title = Confis.get().getString("cardWritePIN");
        try {
            String id = getSerialNumberToken() + "-write-pin";
            String PIN = new String(KeyBoardHandler.getPassword(id, title, false, false, getAuthHandler()));
            writeFile(data, PIN);
        } catch (Exception e) {
            log.error(e);
            throw new IllegalStateException(e);
        }
    }

    private void writeFile(byte[] data, String PIN) throws Exception {
        ((ANFTokenBit4Id) token).writeFile(data, PIN);
    }

    /**
     * Uses the same prompt flow with a "-read-pin" id, but a failure is logged and returned as
     * null, so callers must treat null as failure.
     */
    public byte[] readFile() {

        String title = Confis.get().getString("cardReadPIN");

        try {

            String id = getSerialNumberToken() + "-read-pin";
            String PIN = new String(KeyBoardHandler.getPassword(id, title, false, false, getAuthHandler()));

            return readFile(PIN);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    private byte[] readFile(String PIN) throws Exception {
        return ((ANFTokenBit4Id) token).readFile(PIN);
    }

    @Override
    protected String getLockString() {
        return "bit4id";
    }

    /**
     * Returns no auth handler, so the PIN prompts above receive null.
     */
    @Override
    public AuthHandler getAuthHandler(Object... data) {
        return null;
    }

    /**
     * Accepts only profiles that ProfilePolicy.isQSCD approves.
     */
    @Override
    public boolean accept(ProfilePolicy profile) {
        return ProfilePolicy.isQSCD(profile);
    }

    @Override
    public boolean isHSM() {
        return true;
    }
}
