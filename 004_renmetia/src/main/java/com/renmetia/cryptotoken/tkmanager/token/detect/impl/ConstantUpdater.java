/*
 * Runs a daemon thread that calls the handler's update with this updater, then sleeps for the
 * period, and repeats until stop clears the flag or the thread is interrupted. start is
 * synchronized and checks the flag, so a second call while running starts no second thread.
 */
package com.renmetia.cryptotoken.tkmanager.token.detect.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.token.detect.ConstantUpdateHandler;

import java.util.concurrent.TimeUnit;

/**
 * Hilo que pide a su manejador que se actualice periodicamente mientras esta activo.
 */
public class ConstantUpdater implements Runnable {

	private static final Logger log = Logger.getLogger(ConstantUpdater.class);

	private final ConstantUpdateHandler handler;
	private final long periodMillis;
	/**
	 * Volatile so that a stop from another thread is seen by the loop. The loop still finishes its
	 * current update and sleep first.
	 */
	private volatile boolean running;

	public ConstantUpdater(ConstantUpdateHandler handler, long periodMillis) {
		this.handler = handler;
		this.periodMillis = periodMillis;
	}

	public synchronized void start() {
		if (!running) {
			running = true;
			Thread thread = new Thread(this, "constant-updater");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		while (running) {
			try {
				// An exception from one update is logged and the loop goes on, so a single failure
				// does not end the periodic updates.
				handler.update(this);
			} catch (Exception e) {
				log.error(e);
			}
			try {
				TimeUnit.MILLISECONDS.sleep(periodMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt status and clears the flag, so the loop ends at its next
				// check.
				Thread.currentThread().interrupt();
				running = false;
			}
		}
	}
}
