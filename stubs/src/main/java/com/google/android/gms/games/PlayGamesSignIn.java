// Stand-in for Google Play games sign-in (Play services' games client, an AAR talking to Google's
// servers): this machine has no Play services, so it answers as a device without them would:
// not available, never connected; a sign-in attempt fails and unlocking an achievement does nothing.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGamesSignIn
{
	private final Activity activity;

	public PlayGamesSignIn(Activity activity)
	{
		this.activity = activity;
	}

	public boolean isAvailable()
	{
		return false;
	}

	/** Whether Play services would be available after an update. */
	public boolean isAvailableWithUpdate()
	{
		return false;
	}

	public boolean isConnected()
	{
		return false;
	}

	/** Starts a sign-in; without Play services it fails at once. */
	public boolean signIn()
	{
		return false;
	}

	public void unlockAchievement(int achievementID)
	{
	}
}
