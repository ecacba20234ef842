// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdViewUnitController (com.fyber.inneractive.sdk.external): shows a banner in a given view group.
// bindView puts a plain grey banner view (field c, as callers read it) in the group and reports the impression.
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController
{
	private InneractiveAdViewEventsListener eventsListener;
	public View c;

	public void setEventsListener(InneractiveAdViewEventsListener listener)
	{
		eventsListener = listener;
	}

	public void bindView(ViewGroup group)
	{
		if (group == null)
			return;
		c = new View(group.getContext());
		c.setBackgroundColor(Color.LTGRAY);
		c.setMinimumHeight(Math.round(50 * group.getResources().getDisplayMetrics().density));
		group.addView(c);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (eventsListener != null)
					eventsListener.onAdImpression(spot);
			}
		});
	}

	public void unbindView(ViewGroup group)
	{
		if (group != null && c != null)
			group.removeView(c);
	}

	public void destroy()
	{
		eventsListener = null;
		c = null;
	}
}
