/*
 * Public-field request bundling login data, pin, puk and two aliases with a signature algorithm
 * name, an X500Name, a serial, notBefore and notAfter dates, a key size and a Bouncy Castle
 * ASN1Set of attributes.
 */
package anf.centralizados.core.json.request.v2;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public class RequestGenerateRequestV2 {

    public String userId;
    public String pass;
    public String pin;
    public String puk;
    public String alias;
    public String signAlias;
    public String signAlg;
    public X500Name x500Name;
    public BigInteger serial;
    public Date notBefore;
    public Date notAfter;
    /**
     * A primitive, so the no-argument constructor leaves it 0 rather than null, unlike every other
     * field here.
     */
    public int keySize;
    public ASN1Set attributes;

    public RequestGenerateRequestV2() { }

    /**
     * Stores each argument by reference; the Date objects are shared with the caller, so later
     * changes to them show in this request.
     */
    public RequestGenerateRequestV2(
            String userId,
            String pass,
            String pin,
            String puk,
            String alias,
            String signAlias,
            String signAlg,
            X500Name x500Name,
            BigInteger serial,
            Date notBefore,
            Date notAfter,
            int keySize,
            ASN1Set attributes
    ) {

        this.userId = userId;
        this.pass = pass;
        this.pin = pin;
        this.puk = puk;
        this.alias = alias;
        this.signAlias = signAlias;
        this.signAlg = signAlg;
        this.x500Name = x500Name;
        this.serial = serial;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.keySize = keySize;
        this.attributes = attributes;
    }

}
