/*
 * Base for call results that hold success and failure flags. A new instance reads as failed, and
 * setSucceded and setFailed always flip both flags together.
 */
package com.renmetia.ws.credential.client.model;

public abstract class AbstractClientModel <T> {

	private boolean isSucceded;
	private boolean isFailed = true;

	protected AbstractClientModel() {
		isSucceded = false;
	}

	public boolean isSucceded() {
		return this.isSucceded;
	}

	public void setSucceded() {
		this.isSucceded = true;
		this.isFailed = false;
	}

	public boolean isFailed() {
		return this.isFailed;
	}

	public void setFailed(){
		this.isSucceded= false;
		this.isFailed = true;
	}

	public abstract T getResult();
}
