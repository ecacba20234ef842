package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the native utilities. The Unity host activity is the current activity and the
 * context. Text crosses to and from Unity as Base64 of its UTF-8 bytes, so any characters survive
 * the string messages.
 */
public final class SFLUtils
{
	private SFLUtils()
	{
	}

	public static Activity GetCurrActivity()
	{
		return UnityPlayer.currentActivity;
	}

	public static Context GetContext()
	{
		return UnityPlayer.currentActivity;
	}

	public static String EncodeStringForUnity(String argText)
	{
		return Base64.encodeToString(argText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String DecodeStringFromUnity(String argEncoded)
	{
		return new String(Base64.decode(argEncoded, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/**
	 * The smallest power of 2 that is at least argValue (1 for values below 2).
	 */
	public static int RoundUpToNextPowerOf2(int argValue)
	{
		int result = 1;
		while (result < argValue)
		{
			result <<= 1;
		}
		return result;
	}

	/**
	 * The power-of-2 sample size that brings argSize down to argMaxSize or less.
	 */
	public static int GetResampleFactor(int argSize, int argMaxSize)
	{
		int factor = 1;
		while (argSize / factor > argMaxSize)
		{
			factor <<= 1;
		}
		return factor;
	}
}
