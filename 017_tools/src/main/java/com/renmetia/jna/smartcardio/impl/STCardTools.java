/*
 * Finds a connected smart card by the decimal IC serial in its CPLC data, then reads or rewrites
 * one PIN-protected transparent file on it. The file holds a two-byte big-endian length followed
 * by that many data bytes. getCard leaves the matching card connected. readFile and writeFile then
 * take exclusive access, verify the PIN, select the file through openFile and move data in chunks
 * of at most CHUNK bytes. In finally they release the lock and disconnect. Every reply goes
 * through check, which turns any status other than 9000 into a CardException.
 */
package com.renmetia.jna.smartcardio.impl;

import com.renmetia.jna.smartcardio.tools.SmartCardListService;
import com.renmetia.jna.smartcardio.tools.UtilsPcsc;

import jnasmartcardio.Smartcardio.JnaCard;
import jnasmartcardio.Smartcardio.JnaCardChannel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * Herramientas de la tarjeta ST sobre PC/SC con comandos ISO 7816-4 / GlobalPlatform: numero de serie
 * (IC serial de los datos CPLC), reset, y lectura/escritura de un fichero transparente protegido por PIN,
 * guardado como longitud (2 bytes) + datos.
 */
public class STCardTools {
	private static final Logger log = LogManager.getLogger(STCardTools.class);

	private static final String GET_CPLC = "80 CA 9F 7F 00";
	/**
	 * Offset of the four-byte IC serial inside the CPLC data returned by GET_CPLC.
	 */
	private static final int CPLC_IC_SERIAL = 15;
	private static final int PIN_REF = 0x81;
	private static final int DATA_FILE = 0x5015;
	/**
	 * Largest number of bytes moved by one READ BINARY or UPDATE BINARY, which is 240.
	 */
	private static final int CHUNK = 0xF0;
	private static final int SW_OK = 0x9000;

	/**
	 * Converts reply bytes 15 to 18 into an unsigned decimal string. For example, 00 00 01 00
	 * gives hex "00000100" and so "256", so leading zeros vanish.
	 */
	public static String getSerialNumber(JnaCardChannel channel) throws Exception {
		ResponseAPDU resp = UtilsPcsc.transmitAPDU(channel, GET_CPLC);
		check(resp, "ERR_CARD_SERIAL");
		byte[] cplc = resp.getData();
		// A reply shorter than 19 bytes cannot hold the serial, so it fails with the same code as
		// a bad status.
		if (cplc.length < CPLC_IC_SERIAL + 4) {
			throw new CardException("ERR_CARD_SERIAL");
		}
		String hex = Hex.toHexString(Arrays.copyOfRange(cplc, CPLC_IC_SERIAL, CPLC_IC_SERIAL + 4));
		return new BigInteger(hex, 16).toString();
	}

	/**
	 * Returns the first listed card whose serial matches, still connected. Each card checked
	 * before it is disconnected without reset, and a card whose serial read throws is logged and
	 * skipped. If none matches, ERR_CARD_NOT_FOUND is thrown.
	 */
	public static JnaCard getCard(String serial, Predicate<byte[]> atrFilter) throws Exception {
		List<JnaCard> cards = new SmartCardListService().listCards(atrFilter, null);
		for (JnaCard card : cards) {
			try {
				if (serial.equals(getSerialNumber(card.getBasicChannel()))) {
					return card;
				}
			} catch (Exception e) {
				log.error("error leyendo el numero de serie de la tarjeta", e);
			}
			card.disconnect(false);
		}
		throw new CardException("ERR_CARD_NOT_FOUND " + serial);
	}

	/**
	 * Resets the card while releasing it, so it must be found again with getCard before further
	 * use.
	 */
	public static void resetCard(JnaCard card) throws CardException {
		card.disconnect(true);
	}

	public static byte[] readFile(String serial, Predicate<byte[]> atrFilter, String pin) throws Exception {
		JnaCard card = getCard(serial, atrFilter);
		// Exclusive access stops other applications from sending APDUs between the PIN
		// verification and the reads that depend on it.
		card.beginExclusive();
		try {
			CardChannel channel = card.getBasicChannel();
			openFile(channel, pin);
			byte[] header = readBinary(channel, 0, 2);
			int length = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// For a length of 500, this reads 240 bytes at offset 2, 240 at 242 and 20 at 482. A
			// length of 0 reads nothing and returns an empty array.
			for (int offset = 0; offset < length; offset += CHUNK) {
				out.write(readBinary(channel, 2 + offset, Math.min(CHUNK, length - offset)));
			}
			return out.toByteArray();
		} finally {
			// Runs on failure too, so the lock is released and the card disconnected even when a
			// command throws.
			card.endExclusive();
			card.disconnect(false);
		}
	}

	public static void writeFile(String serial, Predicate<byte[]> atrFilter, byte[] data, String pin) throws Exception {
		// Caps data at 32765 bytes so the header and data end at offset 0x7FFF at most. Every
		// offset then fits P1-P2 with P1's top bit clear.
		if (data.length > 0x7FFF - 2) {
			throw new CardException("ERR_CARD_FILE_SIZE");
		}
		JnaCard card = getCard(serial, atrFilter);
		card.beginExclusive();
		try {
			CardChannel channel = card.getBasicChannel();
			openFile(channel, pin);
			byte[] content = new byte[data.length + 2];
			content[0] = (byte) (data.length >> 8);
			content[1] = (byte) data.length;
			System.arraycopy(data, 0, content, 2, data.length);
			// Writes 300 data bytes as 302 bytes: header 01 2C, then 240 bytes at offset 0 and 62
			// at 240. A failing slice stops the loop, and earlier slices stay written.
			for (int offset = 0; offset < content.length; offset += CHUNK) {
				byte[] chunk = Arrays.copyOfRange(content, offset, Math.min(content.length, offset + CHUNK));
				check(UtilsPcsc.transmitAPDU(channel, new CommandAPDU(0x00, 0xD6, offset >> 8, offset & 0xFF, chunk)), "ERR_CARD_WRITE");
			}
		} finally {
			card.endExclusive();
			card.disconnect(false);
		}
	}

	/**
	 * Verifies the PIN against reference PIN_REF, then selects DATA_FILE without response data.
	 * Both steps must come before any read or write.
	 */
	private static void openFile(CardChannel channel, String pin) throws Exception {
		ResponseAPDU resp = UtilsPcsc.transmitAPDU(channel,
				new CommandAPDU(0x00, 0x20, 0x00, PIN_REF, pin.getBytes(StandardCharsets.US_ASCII)));
		// Status 63Cx means a wrong PIN with x tries left, so 63C2 throws ERR_PIN_INCORRECT 2.
		// Other non-9000 statuses become ERR_PIN.
		if ((resp.getSW() & 0xFFF0) == 0x63C0) {
			throw new CardException("ERR_PIN_INCORRECT " + (resp.getSW() & 0x0F));
		}
		check(resp, "ERR_PIN");
		check(UtilsPcsc.transmitAPDU(channel,
				new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] { (byte) (DATA_FILE >> 8), (byte) DATA_FILE })), "ERR_CARD_SELECT");
	}

	private static byte[] readBinary(CardChannel channel, int offset, int length) throws Exception {
		ResponseAPDU resp = UtilsPcsc.transmitAPDU(channel, new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, length));
		check(resp, "ERR_CARD_READ");
		// A reply of any size other than the requested length is rejected, so callers always get
		// exactly length bytes.
		if (resp.getData().length != length) {
			throw new CardException("ERR_CARD_READ");
		}
		return resp.getData();
	}

	private static void check(ResponseAPDU resp, String error) throws CardException {
		// Only 9000 passes. Any other status, even 61xx, throws with the status appended in
		// lowercase hex, e.g. "ERR_CARD_READ SW=6b00".
		if (resp.getSW() != SW_OK) {
			throw new CardException(error + " SW=" + Integer.toHexString(resp.getSW()));
		}
	}
}
