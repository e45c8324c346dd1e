/*
 * Specialises the PKCS#11 token manager for the ST card type, setting MAX_PIN to 3 and MAX_PUK to
 * 1 and accepting only QSCD profile policies. readFile and writeFile ask the user for a PIN
 * through the keyboard handler, keyed by the token serial plus a read or write suffix. They then
 * hand off to the underlying token, cast to ANFTokenBit4Id.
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

public class TKManagerST extends TKManagerPKCS11 {
    private static final Logger log = Logger.getLogger(TKManagerST.class);

    protected TKManagerST(P11Manager p11, long slot) throws KeyStoreException, IOException {
        super(p11, slot);
        this.MAX_PIN = 3;
        this.MAX_PUK = 1;
    }

    protected boolean importCA() {return true;}

    protected PKCS11Type getType() {
        return PKCS11Type.ST;
    }

    public void writeFile(byte[] data) {
        String title = Confis.get().getString("cardWritePIN");
        try {
            String id = this.getSerialNumberToken()+"-write-pin";
            // getAuthHandler returns null for this type, so the prompt receives a null auth
            // handler.
            String PIN = new String(KeyBoardHandler.getPassword(id, title, false, false, this.getAuthHandler()));
            this.writeFile(data, PIN);
        } catch (Exception e) {
            log.error(e);
            // Failures are rethrown wrapped, whereas readFile returns null instead.
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws ClassCastException if the token is not an ANFTokenBit4Id.
     */
    public void resetCard() throws Exception {
        ((ANFTokenBit4Id) token).resetCard();
    }

    private void writeFile(byte[] data, String PIN) throws Exception {

        ((ANFTokenBit4Id) token).writeFile(data, PIN);

    }

    public byte[] readFile() {
        String title = Confis.get().getString("cardReadPIN");
        try {
            String id = this.getSerialNumberToken()+"-read-pin";
            String PIN = new String(KeyBoardHandler.getPassword(id, title, false, false, this.getAuthHandler()));
            return this.readFile(PIN);
        } catch (Exception e) {
            log.error(e);
            // Any failure while prompting or reading is logged and returned as null.
            return null;
        }
    }

    private byte[] readFile(String PIN) throws Exception {

        return ((ANFTokenBit4Id) token).readFile(PIN);

    }

    protected String getLockString() {
        return "st";
    }

    @Override
    public AuthHandler getAuthHandler(Object... data) {
        return null;
    }

    @Override
    public boolean accept(ProfilePolicy profile) {
        // Only profiles that ProfilePolicy.isQSCD accepts are taken.
        return ProfilePolicy.isQSCD(profile);
    }

}
