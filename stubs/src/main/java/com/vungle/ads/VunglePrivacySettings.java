// Stand-in for the Vungle SDK's privacy switches (com.vungle.ads.VunglePrivacySettings): it only
// keeps what it is told.
package com.vungle.ads;

public class VunglePrivacySettings
{
	public static boolean publishAndroidId = true;
	public static Boolean gdprConsent;
	public static Boolean ccpaOptIn;

	public static void setPublishAndroidId(boolean publish)
	{
		publishAndroidId = publish;
	}

	public static void setGDPRStatus(boolean consent, String version)
	{
		gdprConsent = consent;
	}

	public static void setCCPAStatus(boolean optIn)
	{
		ccpaOptIn = optIn;
	}
}
