// Stand-in for the Play Install Referrer library's ReferrerDetails (the library is an AAR).
package com.android.installreferrer.api;

public class ReferrerDetails
{
	private final String installReferrer;
	private final long installBeginTimestampSeconds;

	public ReferrerDetails(String installReferrer, long installBeginTimestampSeconds)
	{
		this.installReferrer = installReferrer;
		this.installBeginTimestampSeconds = installBeginTimestampSeconds;
	}

	public String getInstallReferrer()
	{
		return installReferrer;
	}

	public long getInstallBeginTimestampSeconds()
	{
		return installBeginTimestampSeconds;
	}
}
