package com.renmetia.cryptotoken.sign.ar;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.log.Logger;

import java.io.OutputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Signs the content to inject regarding ANFSignatureToken alg to {@link ContentSigner}
 */
public class ANFContentSigner implements ContentSigner {

    /** class logger */
    private static final Logger log = Logger.getLogger(ANFContentSigner.class);

    /** content to sign */
    private ByteArrayOutputStream stream;
    /** signer token */
    private ANFSignatureToken tk;
    /** signer serial */
    private String serial;
    /** signer alias */
    private String alias;
    /** signature alg name */
    private String alg;
    /** signature algorithm identifier */
    private AlgorithmIdentifier sigAlgId;
    /** signer PIN */
    private char[] pin;

    /**
     * An algorithm name that Bouncy Castle's finder does not know makes the constructor throw.
     */
    public ANFContentSigner(ANFSignatureToken tk, String serial, String alias, String alg, char[] pin) {
        this.stream = new ByteArrayOutputStream();
        this.alg = alg;
        this.sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(alg);
        this.tk = tk;
        this.serial = serial;
        this.alias = alias;
        this.pin = pin;
    }

    /**
     * A null PIN selects the signData overload that takes no PIN.
     */
    public ANFContentSigner(ANFSignatureToken tk, String serial, String alias, String alg) {
        this(tk, serial, alias, alg, null);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return sigAlgId;
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    /**
     * Signs the collected content with the token; returns null if signing fails
     */
    @Override
    public byte[] getSignature() {
        // Signs every byte written so far. The stream is never reset, so a second call signs the
        // same content plus anything written since.
        byte[] data = stream.toByteArray();
        try {
            if (pin != null)
                return tk.signData(serial, alias, data, alg, pin);
            return tk.signData(serial, alias, data, alg);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }
}
