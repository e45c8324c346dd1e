/*
 * Counts bytes reported through updatePercent against the total size of a source file or folder,
 * measured with Files.getSize, so a copy can report a completion fraction and whether it has
 * finished.
 */
package com.renmetia.cryptotoken.io;

import com.renmetia.utils.ProgressListener;

import java.io.File;

public class FilePercentListener implements ProgressListener{
	
	private long total;
	private long done;
	private File src;
	
	public FilePercentListener(File src) {

		this.src=src;
		total=Files.getSize(src);
	}

	
	public FilePercentListener() {
		
	}


	/**
	 * Clears the counter before measuring the new source, so progress from an earlier source is
	 * not carried over.
	 */
	public void setSrc(File src) throws InterruptedException {
		this.src=src;
		this.done=0;
		updatePercent(done);
		this.total=Files.getSize(src);
		
	}


	/**
	 * Adds a Long or Integer argument to the running count and returns the new count; an argument
	 * of any other type leaves the count unchanged.
	 */
	@Override
	public Object updatePercent(Object obj) throws InterruptedException {
		if (obj instanceof Long) {
			done +=((Long)obj).longValue();
		}else if (obj instanceof Integer) {
			done +=((Integer)obj).longValue();
		}
		return done;
	}

	@Override
	public Object update() { return null; }

	@Override
	public Object updatePercent(int p, Object obj) throws InterruptedException { return null; }

	@Override
	public boolean completed() { return (done>=total); }

	@Override
	public boolean canceled() { return false; }

	/**
	 * For example, 250 of 1000 bytes gives 0.25; a source with total 0 (empty, missing or never
	 * set) gives 0, so there is no division by zero.
	 */
	public double getPercent() {
		if (total>0) {
			return (double)done/(double)total;
		}else {
			return 0;
		}
	}

}
