/*
 * Calls the JNA PKCS#11 binding directly on the SoftHSM2 test token. It generates an RSA pair as
 * session objects, reads one template of label, modulus and exponent from the public key, then
 * reads the same template from a data object that has only the label, and finally reads an empty
 * CKA_ID from the private key.
 */
package com.renmetia.pkcs11.jna;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.Test;

class PKCS11ImplTest {

	/**
	 * Una plantilla reutilizada entre objetos se vuelve a consultar: el atributo que el objeto no tiene
	 * queda a null (CKR_ATTRIBUTE_TYPE_INVALID) y los valores no se arrastran del objeto anterior.
	 */
	@Test
	void getAttributeValueRequeriesReusedTemplate() throws Exception {
		long slot = SoftHsmToken.slot();
		PKCS11Impl c = P11JNA.getPKCS11Impl(SoftHsmToken.MODULE);
		LongRef session = new LongRef();
		// Opens a serial read-write session, and the session handle comes back through the
		// LongRef.
		assertEquals(CKR.OK, c.OpenSession(slot, CKF.SERIAL_SESSION | CKF.RW_SESSION, null, null, session));
		try {
			c.Login(session.value, CKU.USER, SoftHsmToken.PIN.getBytes());
			LongRef pub = new LongRef();
			LongRef priv = new LongRef();
			// CKA_TOKEN false makes every object a session object, so nothing is left on the token
			// once the session closes in the finally block.
			CK_ATTRIBUTE[] pubTemplate = { new CK_ATTRIBUTE(CKA.TOKEN, false), new CK_ATTRIBUTE(289L, 1024),
					new CK_ATTRIBUTE(290L, RSAKeyGenParameterSpec.F4), new CK_ATTRIBUTE(CKA.LABEL, "pub") };
			CK_ATTRIBUTE[] privTemplate = { new CK_ATTRIBUTE(CKA.TOKEN, false), new CK_ATTRIBUTE(CKA.ID, new byte[0]) };
			assertEquals(CKR.OK, c.GenerateKeyPair(session.value, new CKM(CKM.RSA_PKCS_KEY_PAIR_GEN),
					pubTemplate, privTemplate, pub, priv));

			// CKA_LABEL, CKA_MODULUS, CKA_PUBLIC_EXPONENT
			CK_ATTRIBUTE[] read = { new CK_ATTRIBUTE(CKA.LABEL), new CK_ATTRIBUTE(288L), new CK_ATTRIBUTE(290L) };
			assertEquals(CKR.OK, c.GetAttributeValue(session.value, pub.value, read));
			assertEquals("pub", read[0].getValueStr());
			// BigInteger(1, ...) reads the bytes as unsigned, so the set top bit of a 1024-bit
			// modulus does not make the value negative, and bitLength gives 1024.
			assertEquals(1024, new BigInteger(1, read[1].pValue).bitLength());
			// F4 is 65537, which is 0x010001, so the big-endian value is the three bytes 1, 0, 1.
			assertArrayEquals(new byte[] { 1, 0, 1 }, read[2].pValue);

			LongRef data = new LongRef();
			CK_ATTRIBUTE[] dataTemplate = { new CK_ATTRIBUTE(CKA.CLASS, CKO.DATA), new CK_ATTRIBUTE(CKA.TOKEN, false),
					new CK_ATTRIBUTE(CKA.LABEL, "data") };
			assertEquals(CKR.OK, c.CreateObject(session.value, dataTemplate, data));
			// The call reports that some attribute types are invalid, yet it still fills the
			// label, and the two key attributes come back null and not with the public key's
			// values.
			assertEquals(CKR.ATTRIBUTE_TYPE_INVALID, c.GetAttributeValue(session.value, data.value, read));
			assertEquals("data", read[0].getValueStr());
			assertNull(read[1].pValue);
			assertNull(read[2].pValue);

			CK_ATTRIBUTE[] id = { new CK_ATTRIBUTE(CKA.ID) };
			assertEquals(CKR.OK, c.GetAttributeValue(session.value, priv.value, id));
			// An empty ID must come back as a zero-length array and not null, so that empty can be
			// told apart from missing.
			assertNotNull(id[0].pValue);
			assertEquals(0, id[0].pValue.length);
		} finally {
			// Closing the session also discards the session objects made above.
			c.CloseSession(session.value);
		}
	}
}
