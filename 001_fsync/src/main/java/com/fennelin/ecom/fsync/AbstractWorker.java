/*
 * Base for worker threads: run calls beforeRun, repeats work until the thread is interrupted, then
 * calls beforeClose. close only interrupts, so a work call already under way finishes, or is
 * interrupted, before the loop ends.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class AbstractWorker extends Thread {

	private static final Logger LOG = LogUtils.getLoggerForNormal();

	@Override
	public void run() {
		beforeRun();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				work();
			} catch (InterruptedException e) {
				// keeps the flag that the exception cleared, so close() ends the loop
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Any other failure is only logged, and the loop calls work again.
				LOG.error("", e);
			}
		}
		beforeClose();
	}

	public abstract void work() throws Exception;

	public void beforeRun() {
	}

	public void beforeClose() {
	}

	public void close() {
		interrupt();
	}

}
