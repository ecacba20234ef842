// Stand-in for Google Mobile Ads' QueryInfo (com.google.android.gms.ads.query): the bidding signal a bid request carries.
// The stand-in's signal names the format and a fresh id; it is handed over on the main looper.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.util.UUID;

public class QueryInfo
{
	private final String query;

	QueryInfo(String query)
	{
		this.query = query;
	}

	public String getQuery()
	{
		return query;
	}

	public static void generate(Context context, AdFormat format, AdRequest request, final QueryInfoGenerationCallback callback)
	{
		final QueryInfo info = new QueryInfo(format.name().toLowerCase() + ":" + UUID.randomUUID());
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onSuccess(info);
			}
		});
	}
}
