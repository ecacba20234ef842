// Stand-in for ironSource's ImpressionData (com.ironsource.mediationsdk.impressionData): facts of one shown ad.
// The stand-in knows no revenue, so revenue and precision are null.
package com.ironsource.mediationsdk.impressionData;

import java.util.UUID;

/**
 * Fixed network "ironsource" and ab "A", a random auction id, and placement and instance name
 * copied from the instance id.
 */
public class ImpressionData
{
	private final String adUnit, instanceId, placement, adNetwork, auctionId;
	private final String ab, segmentName;

	public ImpressionData(String adUnit, String instanceId, String segmentName)
	{
		this.adUnit = adUnit;
		this.instanceId = instanceId;
		this.placement = instanceId;
		this.adNetwork = "ironsource";
		this.auctionId = UUID.randomUUID().toString();
		this.ab = "A";
		this.segmentName = segmentName;
	}

	public String getAdUnit() { return adUnit; }
	public String getPlacement() { return placement; }
	public String getInstanceId() { return instanceId; }
	public String getInstanceName() { return instanceId; }
	public String getAdNetwork() { return adNetwork; }
	public String getAuctionId() { return auctionId; }
	public String getAb() { return ab; }
	public String getSegmentName() { return segmentName; }
	public Double getRevenue() { return null; }
	public String getPrecision() { return null; }

	@Override
	public String toString()
	{
		return "adUnit:" + adUnit + " instanceId:" + instanceId + " adNetwork:" + adNetwork + " auctionId:" + auctionId;
	}
}
