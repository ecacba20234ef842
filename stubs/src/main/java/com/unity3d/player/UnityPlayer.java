// Stand-in for the Unity engine's UnityPlayer (a whole engine; not rebuilt): the host activity is
// held in currentActivity and every UnitySendMessage call is recorded in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each entry is {gameObject, method, message}. */
	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		sentMessages.add(new String[] { gameObject, method, message });
	}
}
