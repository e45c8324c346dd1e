package com.renmetia.cryptotoken.tkmanager.token.detect.impl;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.config.AtrObject;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.jna.smartcardio.tools.SmartCardListService;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import jnasmartcardio.Smartcardio.JnaCard;

/**
 * Detecta las tarjetas conectadas a los lectores PC/SC.
 */
public class CardDetector {

	private static final Logger log = Logger.getLogger(CardDetector.class);

	private SmartCardListService service;

	/**
	 * Ultimas tarjetas detectadas; null si no se han podido listar.
	 */
	private volatile List<SmartCardInfo> cards;

	/**
	 * Bloqueo del acceso a las tarjetas (PC/SC y PKCS#11 de tarjeta).
	 */
	public static Locker acquireLock() {
		return LockerImpl.get("smartcard").acquireLock();
	}

	/**
	 * Lista las tarjetas presentes en los lectores.
	 *
	 * @return las tarjetas, o null si PC/SC no esta disponible
	 */
	public List<SmartCardInfo> detectCards() {
		List<SmartCardInfo> list = null;
		try (Locker locker = acquireLock()) {
			if (service == null) {
				service = new SmartCardListService();
			}
			list = new ArrayList<>();
			for (JnaCard card : service.listCards(atr -> true, null)) {
				byte[] atr = card.getATR().getBytes();
				AtrObject info = getAtrObject(atr);
				list.add(new SmartCardInfo(Hex.toHexString(atr), info != null ? info.getName() : null));
				card.disconnect(false);
			}
		} catch (Throwable e) {
			log.error("no se pueden listar las tarjetas", e);
			list = null;
		}
		cards = list;
		return list;
	}

	/**
	 * @return false solo si se sabe que no hay conectada ninguna tarjeta que pueda ser del tipo
	 */
	public boolean isCardConnected(PKCS11Type type) {
		List<SmartCardInfo> current = cards;
		if (current == null) {
			return true;
		}
		for (SmartCardInfo card : current) {
			if (card.getName() == null || card.getName().equalsIgnoreCase(type.name())) {
				return true;
			}
		}
		return false;
	}

	private static AtrObject getAtrObject(byte[] atr) {
		if (Confis.get().getAtrs() == null) {
			return null;
		}
		return Confis.get().getAtrObject(atr);
	}
}
