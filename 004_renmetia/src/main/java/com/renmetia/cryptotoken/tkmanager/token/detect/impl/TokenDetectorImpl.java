/*
 * Polls on a daemon thread every 2000 ms for removable drives, smart cards and the tray-icon user,
 * each only if enabled in configure, and notifies clients when a result differs from the previous
 * pass. configure must come before start, because start reads those flags to decide whether to
 * create the thread. start also reads the root client registered through addRootClient to decide
 * whether to launch a ConstantUpdater for it. Events go through notifyClients, which calls the
 * root client first and logs each client's exception so the others are still called.
 */
package com.renmetia.cryptotoken.tkmanager.token.detect.impl;

import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.json.TrayIconUserLogin;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.server.TrayIconClient;
import com.renmetia.cryptotoken.tkmanager.token.detect.ConstantUpdateHandler;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetector;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Sondea periodicamente las unidades extraibles, los lectores de tarjetas y el usuario de la
 * aplicacion de bandeja, y avisa a los clientes cuando alguna de esas listas cambia.
 */
public class TokenDetectorImpl implements TokenDetector {

	private static final Logger log = Logger.getLogger(TokenDetectorImpl.class);

	private static final long PERIOD_MILLIS = 2000;

	/**
	 * A copy-on-write list lets clients be added or removed from other threads while the detector
	 * thread iterates over it.
	 */
	private final List<TokenDetectorClient> clients = new CopyOnWriteArrayList<>();
	private TokenDetectorClient rootClient;
	private final CardDetector cardDetector = new CardDetector();
	private ConstantUpdater constantUpdater;
	private Thread thread;

	private boolean constantDetect;
	private boolean usbDetect;
	private boolean cardDetect;
	private boolean trayIconDetect;

	/**
	 * These lists start null, and null means no previous reading, so the first pass records a
	 * baseline without notifying.
	 */
	private List<File> usbs;
	private List<String> cards;
	private String trayIconUser;
	/**
	 * Needed because null is a valid tray user meaning nobody is logged in, so a null trayIconUser
	 * can't mark the first pass.
	 */
	private boolean trayIconChecked;

	@Override
	public void configure(boolean constantDetect, boolean usbDetect, boolean cardDetect, boolean trayIconDetect) {
		this.constantDetect = constantDetect;
		this.usbDetect = usbDetect;
		this.cardDetect = cardDetect;
		this.trayIconDetect = trayIconDetect;
	}

	@Override
	public synchronized void start() {
		if (constantDetect && rootClient instanceof ConstantUpdateHandler) {
			setConstantDetect(true, (ConstantUpdateHandler) rootClient);
		}
		// The null check keeps repeated start calls from creating a second thread. No thread is
		// created when all three detections are off.
		if (thread == null && (usbDetect || cardDetect || trayIconDetect)) {
			thread = new Thread(() -> {
				while (!Thread.currentThread().isInterrupted()) {
					detect();
					try {
						TimeUnit.MILLISECONDS.sleep(PERIOD_MILLIS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}, "token-detector");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Una pasada de deteccion: la primera lectura de cada lista solo la registra; las siguientes
	 * avisan a los clientes si la lista ha cambiado.
	 */
	void detect() {
		if (usbDetect) {
			try {
				List<File> current = USBDetector.getRemovableDevices();
				// Example: pass one reads [E:\] and only stores it. Pass two reads [] and notifies
				// with the empty list. List.equals depends on order, so the same drives in another
				// order also count as a change.
				if (usbs != null && !usbs.equals(current)) {
					notifyClients(c -> c.onUsbDetect(current));
				}
				usbs = current;
			} catch (Exception e) {
				log.error(e);
			}
		}
		if (cardDetect) {
			List<SmartCardInfo> current = cardDetector.detectCards();
			// detectCards returns null when the cards can't be listed. That pass keeps the old
			// baseline and sends no event.
			if (current != null) {
				List<String> ids = new ArrayList<>();
				// Cards are compared by their toString values, kept in cards, rather than as
				// SmartCardInfo objects.
				current.forEach(card -> ids.add(card.toString()));
				if (cards != null && !cards.equals(ids)) {
					notifyClients(c -> c.onCardDetect(current));
				}
				cards = ids;
			}
		}
		if (trayIconDetect) {
			String user = null;
			try {
				TrayIconUserLogin login = TrayIconClient.loginToLocalAuthServer();
				if (login != null && login.isLogin()) {
					user = login.getUserId();
				}
			} catch (Exception e) {
				// A failed login query leaves user null, the same value as a logged-out user.
				log.error(e);
			}
			// Example: previous user "u1", and this pass the query fails or reports no login.
			// Clients then get onCentralCertDetect(null).
			if (trayIconChecked && !Objects.equals(trayIconUser, user)) {
				// user is reassigned inside the try, so the lambda needs this effectively final
				// copy.
				String changed = user;
				notifyClients(c -> c.onCentralCertDetect(changed));
			}
			trayIconUser = user;
			trayIconChecked = true;
		}
	}

	private void notifyClients(Consumer<TokenDetectorClient> event) {
		// A fresh list is built per event so the root client, which is kept apart from clients, is
		// notified first.
		List<TokenDetectorClient> all = new ArrayList<>();
		if (rootClient != null) {
			all.add(rootClient);
		}
		all.addAll(clients);
		for (TokenDetectorClient client : all) {
			try {
				event.accept(client);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	@Override
	public void addClient(TokenDetectorClient client) {
		clients.add(client);
	}

	@Override
	public void removeClient(TokenDetectorClient client) {
		clients.remove(client);
	}

	@Override
	public void addRootClient(TokenDetectorClient client) {
		// Replaces any previous root client. It is not added to clients, so removeClient cannot
		// remove it.
		this.rootClient = client;
	}

	@Override
	public boolean isUpdating() {
		return constantUpdater != null && constantUpdater.isRunning();
	}

	@Override
	public synchronized void setConstantDetect(boolean constantDetect, ConstantUpdateHandler handler) {
		this.constantDetect = constantDetect;
		// The old updater is stopped before a new one is made, so at most one is referenced here.
		// Its thread may still finish its current update.
		if (constantUpdater != null) {
			constantUpdater.stop();
			constantUpdater = null;
		}
		if (constantDetect && handler != null) {
			constantUpdater = new ConstantUpdater(handler, PERIOD_MILLIS);
			constantUpdater.start();
		}
	}

	@Override
	public CardDetector getCardDetector() {
		return cardDetector;
	}
}
