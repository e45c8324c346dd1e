/*
 * Helpers for working with APDUs: getAPDU turns a hex string into a command, and transmitAPDU
 * sends a command and follows a "more data available" status with one GET RESPONSE. listTokens
 * only logs each reader of the default terminal factory and the hex ATR of any inserted card.
 */
package com.renmetia.jna.smartcardio.tools;

import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class UtilsPcsc {
	private static final Logger log = LogManager.getLogger(UtilsPcsc.class);

	public static CommandAPDU getAPDU(String command) {
		// Tokens must be hex bytes separated by single spaces. "00 A4 04 00" gives the four bytes
		// 00 A4 04 00, while a doubled space produces an empty token that makes parseInt throw
		// NumberFormatException.
		String[] split = command.split(" ");
		if (split.length > 0) {
			byte[] c = new byte[split.length];
			for (int i = 0; i < split.length; i++)
				c[i] = (byte) Integer.parseInt(split[i], 16);
			return new CommandAPDU(c);
		}
		return null;
	}

	public static void listTokens() throws Exception {
		TerminalFactory factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = factory.terminals().list();
		for (CardTerminal terminal : terminals) {
			log.info("Terminal: " + terminal.getName());
			if (terminal.isCardPresent()) {
				log.info("    Card is connected");
				Card card = terminal.connect("*");

				final ATR atr = card.getATR();
				log.info("card atr: {}", Hex.toHexString(atr.getBytes()));
			}

		}
	}

	public static ResponseAPDU transmitAPDU(CardChannel cardChannel, String apdu)
			throws Exception {
		return transmitAPDU(cardChannel, getAPDU(apdu));
	}

	public static ResponseAPDU transmitAPDU(CardChannel cardChannel, CommandAPDU apdu)
			throws Exception {
		ResponseAPDU responseAPDU = cardChannel.transmit(apdu);
		// SW1 0x61 means SW2 more bytes are waiting on the card. For example, status 61 10 leads
		// to GET RESPONSE 00 C0 00 00 with Le 16. Only one follow-up is sent, and its status is
		// returned as it is.
		if (responseAPDU.getSW1() == 0x61) {// command to get response GET RESPONSE
			responseAPDU = cardChannel.transmit(new CommandAPDU(0x00, 0xC0, 0x00, 0x00, responseAPDU.getSW2()));
		}
		return responseAPDU;
	}

}
