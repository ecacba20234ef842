// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveFullscreenVideoContentController (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController
{
	VideoContentListener listener;

	public void setEventsListener(VideoContentListener listener)
	{
		this.listener = listener;
	}
}
