// Stand-in for Amazon Publisher Services' DTBAdResponse (com.amazon.device.ads): a bid for the asked sizes.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DTBAdResponse
{
	private final List<DTBAdSize> ads;
	final String bidId = UUID.randomUUID().toString();

	DTBAdResponse(List<DTBAdSize> ads)
	{
		this.ads = new ArrayList<>(ads);
	}

	public List<DTBAdSize> getDTBAds()
	{
		return ads;
	}
}
