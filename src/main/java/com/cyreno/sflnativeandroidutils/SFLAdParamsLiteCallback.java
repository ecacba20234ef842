package com.cyreno.sflnativeandroidutils;

/**
 * Told when SFLAdParamsLite's remote params are ready or have changed (on the UI thread).
 */
public interface SFLAdParamsLiteCallback
{
	void OnAdParamsReady();
}
