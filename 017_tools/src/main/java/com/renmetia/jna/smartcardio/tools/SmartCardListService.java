/*
 * Lists the smart cards inserted in PC/SC readers through a terminal factory built on the
 * jnasmartcardio provider, keeping the factory and its terminal list as instance state. listCards
 * connects to each matching card and keeps it only if it is a JnaCard whose ATR passes the filter.
 * If PC/SC reports that the service stopped or is missing, the factory is rebuilt and the listing
 * is retried once. waitForChange blocks until the readers change and, after an error, slows down
 * so a polling loop does not spin.
 */
package com.renmetia.jna.smartcardio.tools;

import com.renmetia.jna.smartcardio.CardExceptionWrapper;
import jnasmartcardio.Smartcardio.JnaCard;
import jnasmartcardio.Smartcardio;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartCardListService {
	private static final Logger log = LogManager.getLogger(SmartCardListService.class);

	TerminalFactory factory;
	CardTerminals terminals;
	/**
	 * Time of the last forced garbage collection, so a collection runs at most once every 5
	 * seconds.
	 */
	long lastGC = System.currentTimeMillis();

	public SmartCardListService() throws NoSuchAlgorithmException {
		load();
	}

	private void load() throws NoSuchAlgorithmException {
		factory = TerminalFactory.getInstance("PC/SC", null, new Smartcardio());
		terminals = factory.terminals();
	}

	public List<JnaCard> listCards(Predicate<byte[]> atrFilter, Predicate<String> nameFilter)
			throws CardExceptionWrapper, Exception {
		try {
			log.debug("listando smart cards");
			return listCards(terminals, atrFilter, nameFilter);

		} catch (CardException e) {
			String error = e.getMessage();
			// reload the terminal factory if the PC/SC service was restarted
			if (error.contains("SCARD_E_SERVICE_STOPPED") || error.contains("SCARD_E_NO_SERVICE"))
				load();
			else
				throw new CardExceptionWrapper(e);
			// The retry is not guarded, so a second failure reaches the caller as the raw
			// CardException rather than wrapped.
			return listCards(terminals, atrFilter, nameFilter);
		}
	}

	public void waitForChange() {
		try {
			terminals.waitForChange();
		} catch (CardException e) {
			log.error("error en waitForChange", e);
			// Example: lastGC starts at construction, so errors at 2 s and then 6 s after it
			// trigger a collection only at 6 s.
			if (System.currentTimeMillis() - lastGC > 5000) {
				System.gc();
				lastGC = System.currentTimeMillis();
			}
			try {
				// The one-second pause stops a caller that loops on this method from retrying a
				// failing wait without a break.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e1) {
				log.error("error en sleep", e1);
			}
		}
	}

	private List<JnaCard> listCards(CardTerminals terminals, Predicate<byte[]> atrFilter,
			Predicate<String> nameFilter) throws Exception {
		List<JnaCard> cards = new ArrayList<>();
		for (CardTerminal ct : terminals.list(CardTerminals.State.ALL)) {
			// A null name filter accepts every reader. atrFilter is used without a null check, so
			// callers must supply it.
			if ((nameFilter != null && !nameFilter.test(ct.getName())) || !ct.isCardPresent())
				continue;
			Card card = ct.connect("*");
			if (card instanceof JnaCard jnaCard) {
				if (atrFilter.test(card.getATR().getBytes())) {
					cards.add(jnaCard);
				}
			}
		}
		return cards;
	}

}
