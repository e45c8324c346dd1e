/*
 * Declares a closeable lock that either runs a function on an argument while locked or is acquired
 * and released by explicit calls.
 */
package com.renmetia.cryptotoken.api.io;

import com.renmetia.cryptotoken.api.io.exception.LockException;

import java.io.Closeable;
import java.util.function.Function;

public interface Locker extends Closeable {

	public <T,R> R lock(Function<T,R> callback, T t) throws LockException;
	
	public Locker acquireLock();
	
	public boolean releaseLock();

}
