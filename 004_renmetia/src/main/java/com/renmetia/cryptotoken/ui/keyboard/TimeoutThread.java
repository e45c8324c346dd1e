/*
 * A reusable timer thread: it waits on its monitor until setCloseDate notifies it, then polls once
 * a second until the close date passes or is set to null, running the action only when the date
 * passes, and loops back to waiting. The action runs on this thread.
 */
package com.renmetia.cryptotoken.ui.keyboard;

import com.renmetia.cryptotoken.log.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeoutThread extends Thread {
	private static final Logger log = Logger.getLogger(TimeoutThread.class);

	private String name;
	private Runnable run;

	private Date closeDate;

	public TimeoutThread(String name, Runnable run) {
		this.name = name;
		this.run = run;
	}

	public void setCloseDate(long seconds) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, (int) seconds);
		setCloseDate(cal.getTime());
	}

	public synchronized void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
		log.info(name + " set timeout in " + closeDate);
		// A notify sent while the thread is polling rather than waiting wakes nothing, but the new
		// date is still read on the next one-second poll.
		this.notifyAll();
	}

	@Override
	public void run() {
		for (;;) {
			waitForUpdate();
			Date date;
			while ((date = closeDate) != null && date.after(new Date())) {
				sleep();
			}
			if (date == null) {
				log.info(name + " timeout canceled");
			}
			if (date != null) {
				log.info(name + " timeout reached");
				run.run();
			}
		}
	}

	private void sleep() {
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private synchronized void waitForUpdate() {
		try {
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void cancel() {
		setCloseDate((Date) null);
	}

}
