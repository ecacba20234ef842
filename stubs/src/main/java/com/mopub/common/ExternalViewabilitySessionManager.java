// Stand-in for the MoPub SDK's ExternalViewabilitySessionManager (com.mopub.common): viewability vendors.
package com.mopub.common;

public class ExternalViewabilitySessionManager
{
	public enum ViewabilityVendor { AVID, MOAT, ALL }
}
