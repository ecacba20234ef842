// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): holds what the project's code puts in a request.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	final Map<Class<?>, Bundle> networkExtras;
	final String requestAgent;
	final String adString;

	AdRequest(Builder b)
	{
		networkExtras = new HashMap<>(b.networkExtras);
		requestAgent = b.requestAgent;
		adString = b.adString;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
	{
		return networkExtras.get(adapterClass);
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
		private String requestAgent;
		private String adString;

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public Builder setRequestAgent(String agent)
		{
			requestAgent = agent;
			return this;
		}

		public Builder setAdString(String adString)
		{
			this.adString = adString;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}
