// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): why a load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
	/** Code of a request the stand-in has no ad for. */
	public static final int ERROR_CODE_NO_FILL = 3;

	public LoadAdError(int code, String message, String domain)
	{
		super(code, message, domain);
	}

	static LoadAdError noFill()
	{
		return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
	}
}
