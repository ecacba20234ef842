// Stand-in for Google Mobile Ads' ResponseInfo (com.google.android.gms.ads): identifies one served ad.
package com.google.android.gms.ads;

import java.util.UUID;

public final class ResponseInfo
{
	private final String responseId = UUID.randomUUID().toString();

	public String getResponseId()
	{
		return responseId;
	}
}
