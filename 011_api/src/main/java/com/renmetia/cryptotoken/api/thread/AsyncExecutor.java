/*
 * Holds one single-thread executor; interface fields are static, so every user shares it and its
 * tasks run one at a time.
 */
package com.renmetia.cryptotoken.api.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface AsyncExecutor {
	
	ExecutorService executorService = Executors.newSingleThreadExecutor();

}
