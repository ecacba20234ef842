// Stand-in for Google Mobile Ads' VersionInfo (com.google.android.gms.ads).
package com.google.android.gms.ads;

public final class VersionInfo
{
	private final int major, minor, micro;

	public VersionInfo(int major, int minor, int micro)
	{
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + micro;
	}
}
