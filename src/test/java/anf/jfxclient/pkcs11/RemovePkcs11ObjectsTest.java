/*
 * Makes an RSA key pair and a self-signed certificate as token objects on a SoftHSM token, runs
 * RemovePkcs11Objects.readAll on the session, and expects no public key, private key or
 * certificate to be found afterwards. The session is opened read-write and logged in as the user
 * before any object is made, and it is closed in finally whether or not the asserts pass.
 */
package anf.jfxclient.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmetia.pkcs11.jna.CKA;
import com.renmetia.pkcs11.jna.CKF;
import com.renmetia.pkcs11.jna.CKM;
import com.renmetia.pkcs11.jna.CKO;
import com.renmetia.pkcs11.jna.CKU;
import com.renmetia.pkcs11.jna.CK_ATTRIBUTE;
import com.renmetia.pkcs11.jna.LongRef;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.SoftHsmToken;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class RemovePkcs11ObjectsTest {

	@Test
	void readAllDestroysKeysAndCertificates() throws Exception {
		long slot = SoftHsmToken.slot();
		P11Manager p11 = new P11Manager(SoftHsmToken.MODULE);
		long session = p11.C_OpenSession(slot, CKF.SERIAL_SESSION | CKF.RW_SESSION);
		try {
			p11.getPkcs11().Login(session, CKU.USER, SoftHsmToken.PIN.getBytes());
			// The key pair is generated on the token, both templates mark their keys as token
			// objects under the same CKA.ID, and the returned handles are not kept.
			p11.C_GenerateKeyPair(session, new CKM(CKM.RSA_PKCS_KEY_PAIR_GEN),
					new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA.TOKEN, true), new CK_ATTRIBUTE(289L, 1024),
							new CK_ATTRIBUTE(CKA.ID, "borrar") },
					new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA.TOKEN, true), new CK_ATTRIBUTE(CKA.ID, "borrar") },
					new LongRef(), new LongRef());
			// A second RSA key pair is made in software only to sign the certificate; neither of
			// its keys is put on the token.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
			KeyPair kp = kpg.generateKeyPair();
			X500Name name = new X500Name("CN=Borrar");
			// The certificate is self-signed, with issuer and subject both CN=Borrar, serial 1,
			// valid from now for 86400000 ms, which is 24 hours.
			byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
					new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
			// Stores the DER certificate as a token object under the same CKA.ID as the key pair.
			p11.C_CreateObject(session, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA.CLASS, CKO.CERTIFICATE),
					new CK_ATTRIBUTE(128L, 0L), new CK_ATTRIBUTE(CKA.TOKEN, true), new CK_ATTRIBUTE(CKA.VALUE, cert),
					new CK_ATTRIBUTE(257L, name.getEncoded()), new CK_ATTRIBUTE(CKA.ID, "borrar") });

			// With the third argument true, this call must leave the session with none of the
			// three object kinds that are counted below.
			RemovePkcs11Objects.readAll(p11, session, true);

			// The counts must be zero in total, so any key or certificate already visible on the
			// token also has to be gone, not only the ones made here.
			assertEquals(0, p11.findPublicKeys(session).length);
			assertEquals(0, p11.findPrivateKeys(session).length);
			assertEquals(0, p11.findCertificates(session).length);
		} finally {
			// Closes the session even when an assertion or a token call fails.
			p11.C_CloseSession(session);
		}
	}
}
