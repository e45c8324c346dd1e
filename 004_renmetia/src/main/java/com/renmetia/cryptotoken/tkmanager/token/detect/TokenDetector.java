package com.renmetia.cryptotoken.tkmanager.token.detect;

import com.renmetia.cryptotoken.tkmanager.token.detect.impl.CardDetector;

/**
 * Detecta los dispositivos conectados (USB, tarjetas, usuario de la aplicacion de bandeja) y avisa
 * a sus clientes cuando cambian.
 */
public interface TokenDetector {

	public void configure(boolean constantDetect, boolean usbDetect, boolean cardDetect, boolean trayIconDetect);

	public void start();

	public void addClient(TokenDetectorClient client);

	public void removeClient(TokenDetectorClient client);

	public void addRootClient(TokenDetectorClient client);

	public boolean isUpdating();

	public void setConstantDetect(boolean constantDetect, ConstantUpdateHandler handler);

	public CardDetector getCardDetector();
}
