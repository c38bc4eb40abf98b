package com.fennelin.ecom.mads;

/**
 * Receives the ad server's answer on the main thread.
 */
public interface AdResponseHandler {

	void processResponse(String response);

	/**
	 * Called instead of processResponse on failure, with the failure's message and cause.
	 */
	void processError(String message, Throwable exception);
}
