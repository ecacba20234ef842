package com.cyreno.mwx2.internal;

/**
 * Told, on the main thread, how a tracker request went.
 */
public interface TrackerResponseHandler
{
	void processTrackerResponse(String response);

	void processTrackerError(Throwable throwable);
}
