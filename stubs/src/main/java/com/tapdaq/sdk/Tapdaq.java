// Stand-in for the Tapdaq ad SDK (an AAR serving cross-promotion ads from Tapdaq's servers): it
// initialises at once and, as a plain ad network, loads a native ad for each placement asked for
// and reports "loaded"; a placement that was not registered reports an error. Nothing is fetched.
package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashMap;
import java.util.Map;

public class Tapdaq
{
	private static Tapdaq instance;

	private boolean initialised;
	private TapdaqConfig config;
	private final Map<String, TMNativeAd> loaded = new HashMap<String, TMNativeAd>();
	private int adsMade;

	public static synchronized Tapdaq getInstance()
	{
		if (instance == null)
			instance = new Tapdaq();
		return instance;
	}

	public boolean IsInitialised()
	{
		return initialised;
	}

	public void initialize(Activity activity, String appID, String clientID, TapdaqConfig config, final TMInitListener listener)
	{
		this.config = config;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				initialised = true;
				if (listener != null)
					listener.didInitialise();
			}
		});
	}

	private boolean isRegistered(CreativeType type, String tag)
	{
		if (config == null)
			return false;
		for (TapdaqPlacement p : config.placements)
		{
			if (p.tag.equals(tag) && p.creativeTypes.contains(type))
				return true;
		}
		return false;
	}

	public void loadNativeAdvert(Activity activity, final CreativeType type, final String tag, final TMAdListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!initialised || !isRegistered(type, tag))
				{
					if (listener != null)
						listener.didFailToLoad(new TMAdError(1, "No ad for placement " + tag));
					return;
				}
				loaded.put(type + "/" + tag, new TMNativeAd("Sponsored Game " + (++adsMade), type));
				if (listener != null)
					listener.didLoad();
			}
		});
	}

	/** The ad loaded for the placement, once; null when none is loaded. */
	public TMNativeAd getNativeAdvert(Activity activity, CreativeType type, String tag, TMAdListener listener)
	{
		return loaded.remove(type + "/" + tag);
	}
}
