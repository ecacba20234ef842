// Stand-in for Amazon Publisher Services' DTBAdRequest (com.amazon.device.ads): a bid request.
// loadAd answers on the main looper with a bid for the sizes set (a failure when no slot is set). Nothing is fetched.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest
{
	private final List<DTBAdSize> sizes = new ArrayList<>();
	private final Map<String, String> customTargets = new HashMap<>();

	public void putCustomTarget(String key, String value)
	{
		customTargets.put(key, value);
	}

	public void setSizes(DTBAdSize... adSizes)
	{
		sizes.clear();
		sizes.addAll(Arrays.asList(adSizes));
	}

	public void loadAd(final DTBAdCallback callback)
	{
		final List<DTBAdSize> asked = new ArrayList<>();
		for (DTBAdSize s : sizes)
			if (s.getSlotUUID() != null && s.getSlotUUID().length() > 0)
				asked.add(s);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (asked.isEmpty())
					callback.onFailure(new AdError("No bid"));
				else
					callback.onSuccess(new DTBAdResponse(asked));
			}
		});
	}
}
