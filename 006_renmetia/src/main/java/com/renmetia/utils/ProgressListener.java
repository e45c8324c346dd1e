/*
 * Declares callbacks to report progress, percent updates with a message, completion and
 * cancellation.
 */
package com.renmetia.utils;

public interface ProgressListener {

    Object update();

    Object updatePercent(int percent, Object message) throws InterruptedException;

    Object updatePercent(Object message) throws InterruptedException;

    boolean completed();

    boolean canceled();

}
