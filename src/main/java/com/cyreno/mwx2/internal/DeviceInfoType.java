package com.cyreno.mwx2.internal;

/**
 * The kind of device id, named by the prefix the user identifier carries: "ifa:" for an
 * advertising id, "mopub:" for a random one.
 */
public enum DeviceInfoType
{
	IFA("ifa:"),
	MOPUB("mopub:");

	private final String identifier;

	DeviceInfoType(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}
}
