// Stand-in for the Vungle SDK's ad base (com.vungle.ads.BaseAd): a load of a bid payload answers
// "loaded" on the main thread (an empty payload is no fill); a play reports start, impression and
// end.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseAd
{
	protected final Context context;
	protected final String placementId;
	protected BaseAdListener listener;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected boolean loaded;
	protected String adMarkup;

	protected BaseAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	protected void setListener(BaseAdListener listener)
	{
		this.listener = listener;
	}

	public String getPlacementId()
	{
		return placementId;
	}

	public void load(final String markup)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if (markup == null || markup.length() == 0 || placementId == null)
				{
					loaded = false;
					if (listener != null)
						listener.onAdFailedToLoad(BaseAd.this, new VungleError("no fill for " + placementId));
					return;
				}
				adMarkup = markup;
				loaded = true;
				if (listener != null)
					listener.onAdLoaded(BaseAd.this);
			}
		});
	}

	public boolean canPlayAd()
	{
		return loaded;
	}
}
