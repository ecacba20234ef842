package com.cyreno.mwx2.internal;

/**
 * The advertising id read for this device, of which kind it is, and its limit-ad-tracking flag.
 */
public class AdvertiserInfo
{
	private final DeviceInfoType deviceInfoType;
	private final String advertiserId;
	private final boolean limitAdTrackingEnabled;

	public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled)
	{
		this.deviceInfoType = deviceInfoType;
		this.advertiserId = advertiserId;
		this.limitAdTrackingEnabled = limitAdTrackingEnabled;
	}

	public DeviceInfoType getDeviceInfoType()
	{
		return deviceInfoType;
	}

	public String getAdvertiserId()
	{
		return advertiserId;
	}

	public boolean isLimitAdTrackingEnabled()
	{
		return limitAdTrackingEnabled;
	}
}
