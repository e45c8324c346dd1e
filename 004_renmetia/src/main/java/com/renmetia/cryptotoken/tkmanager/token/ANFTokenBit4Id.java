/*
 * Builds a token for Bit4id and ST devices from PKCS#11 token info and normalises the serial to a
 * decimal string. It also offers card operations (reset, read a file and write a file) that go
 * through STCardTools. Each one selects a card by this serial and by an ATR whose configured name
 * is "ST".
 */
package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.AtrObject;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.jna.smartcardio.impl.STCardTools;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

import java.io.IOException;
import java.math.BigInteger;
import java.util.function.Predicate;

import org.bouncycastle.util.encoders.Hex;

public class ANFTokenBit4Id extends ANFTokenAbstract {

	private static final Logger log = Logger.getLogger(ANFTokenBit4Id.class);

	public ANFTokenBit4Id (CK_TOKEN_INFO tinfo, long slot) throws IOException {
		super (DvcType.Bit4id, tinfo, null, null);
		this.slot = slot;
		this.serialNumber = new String (tinfo.getSerialNumber()).trim();
		// A serial that already parses as decimal is kept. "00AB" fails, so it is read as hex and
		// becomes "171"; a serial that is neither becomes the hex text of the raw serial bytes.
		try {
			new BigInteger(this.serialNumber, 10);
		} catch (Exception e) {
			try {
				this.serialNumber = new BigInteger(this.serialNumber,16).toString();
			} catch (Exception e1) {
				this.serialNumber = Hex.toHexString(tinfo.getSerialNumber()).trim();
			}
		}
	}

	@Override
	public String getTokenPkcs11() {
		return this.atr.getPkcs11();
	}

	@Override
	public String getTokenSerialNumber() {
		// The serial is read from the card channel only while it is still null; a failed read logs
		// the error and returns null again.
		if(this.serialNumber==null) {
			this.serialNumber = getSerialNumber();
		}
		return this.serialNumber;
	}

	// Lee el numero de serie directamente de la tarjeta ST
	private String getSerialNumber() {
		try {
			return STCardTools.getSerialNumber(cardChannel);
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	public static AtrObject getAtrObject(byte[] atr) throws IOException {
		AtrObject ao = Confis.get().getAtrObject(atr);
		return ao;
	}

	public void resetCard() throws Exception {
		// Uses the same test as atrFilter, written inline; an ATR whose lookup throws IOException
		// counts as no match.
		STCardTools.resetCard(STCardTools.getCard(this.serialNumber, atr -> {
            try {
                return getAtrObject(atr).getName().equals("ST");
            } catch (IOException e) {
            	log.error("error obteniendo atr",e);
                return false;
            }
        }));
	}

	public byte[] readFile(String pIN) throws Exception {
		return STCardTools.readFile(this.serialNumber, atrFilter(), pIN);
	}


	public void writeFile(byte[] data, String pIN) throws Exception {
		STCardTools.writeFile(this.serialNumber, atrFilter(), data, pIN);
	}

	private Predicate<byte[]> atrFilter(){
		return atr -> {
				try {
					return getAtrObject(atr).getName().equals("ST");
				} catch (IOException e) {
					log.error("error obteniendo el atr object",e);
					return false;
				}
		};
	}

}
