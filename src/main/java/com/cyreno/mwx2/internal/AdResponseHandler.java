package com.cyreno.mwx2.internal;

/**
 * Receives the outcome of an ad request on the main thread: processResponse for a response with
 * no error code, processError otherwise.
 */
public interface AdResponseHandler
{
	void processResponse(AdResponse response);

	void processError(AdResponse response);
}
