// Stand-in for Amazon Publisher Services' AdRegistration (com.amazon.device.ads): app key and consent settings.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration
{
	public enum CMPFlavor { MOPUB_CMP, GOOGLE_CMP, CMP_NOT_DEFINED }

	public enum ConsentStatus { EXPLICIT_YES, EXPLICIT_NO, UNKNOWN }

	private static AdRegistration instance;
	private static CMPFlavor cmpFlavor = CMPFlavor.CMP_NOT_DEFINED;
	/**
	 * Consent is only stored; nothing reads it here, while the SDK sends it with bid requests.
	 */
	private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
	private final String appKey;

	private AdRegistration(String appKey)
	{
		this.appKey = appKey;
	}

	public static AdRegistration getInstance(String appKey, Context context)
	{
		if (instance == null || !instance.appKey.equals(appKey))
			instance = new AdRegistration(appKey);
		return instance;
	}

	public static boolean isInitialized()
	{
		return instance != null;
	}

	public static void setCMPFlavor(CMPFlavor flavor)
	{
		cmpFlavor = flavor;
	}

	public static void setConsentStatus(ConsentStatus status)
	{
		consentStatus = status;
	}
}
