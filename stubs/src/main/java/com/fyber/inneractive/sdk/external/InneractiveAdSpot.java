// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdSpot (com.fyber.inneractive.sdk.external): one ad place.
// requestAd/loadAd answer on the main looper: an ad (no fill when the spot id or bid payload is empty).
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot
{
	public interface RequestListener
	{
		void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

		void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
	}

	private InneractiveUnitController unitController;
	private RequestListener requestListener;
	private boolean ready, destroyed;

	InneractiveAdSpot()
	{
	}

	public void addUnitController(InneractiveUnitController controller)
	{
		unitController = controller;
		controller.spot = this;
	}

	public InneractiveUnitController getSelectedUnitController()
	{
		return unitController;
	}

	public void setRequestListener(RequestListener listener)
	{
		requestListener = listener;
	}

	public void requestAd(InneractiveAdRequest request)
	{
		answer(request != null ? request.getSpotId() : null);
	}

	public void loadAd(String bidPayload)
	{
		answer(bidPayload);
	}

	/**
	 * Nothing is fetched in this stub: any non-empty spot id or bid payload succeeds and an empty
	 * one gives NO_FILL, unlike the Marketplace SDK, which requests an ad over the network.
	 */
	private void answer(final String what)
	{
		ready = false;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed || requestListener == null)
					return;
				if (what == null || what.length() == 0) {
					requestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.NO_FILL);
					return;
				}
				ready = true;
				requestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
			}
		});
	}

	public boolean isReady()
	{
		return ready && !destroyed;
	}

	void used()
	{
		ready = false;
	}

	public void destroy()
	{
		destroyed = true;
		ready = false;
		requestListener = null;
	}
}
