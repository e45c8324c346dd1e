/*
 * Abstract check over a key of type K; subclasses implement check to produce a V.
 */
package com.renmetia.firmas.utils;

public abstract class Preconditions <K,V>{
	
	protected K key;
	
	public Preconditions(K key) {
		this.key = key;
	}
	
	public abstract V check();
	
	/**
	 * Starts false, and only setAllRight changes it.
	 */
	boolean allRight = false;

	public boolean isAllRight() {
		return allRight;
	}

	public void setAllRight(boolean allRight) {
		this.allRight = allRight;
	}

	public K getKey() {
		return key;
	}

}
