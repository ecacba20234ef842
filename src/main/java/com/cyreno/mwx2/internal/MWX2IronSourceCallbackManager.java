package com.cyreno.mwx2.internal;

/**
 * The one process-wide receiver of ironSource demand-only callbacks, made before ironSource
 * starts.
 */
public class MWX2IronSourceCallbackManager
{
	private static MWX2IronSourceCallbackManager instance;

	private MWX2IronSourceCallbackManager()
	{
	}

	public static synchronized MWX2IronSourceCallbackManager getInstance()
	{
		if (instance == null)
			instance = new MWX2IronSourceCallbackManager();
		return instance;
	}
}
