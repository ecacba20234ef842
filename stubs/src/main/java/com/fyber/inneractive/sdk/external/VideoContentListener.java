// Stand-in for Digital Turbine (Fyber) Marketplace's VideoContentListener (com.fyber.inneractive.sdk.external): video playback events.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener
{
	void onProgress(int totalDurationMillis, int offsetMillis);
	void onCompleted();
	void onPlayerError();
}
