package com.cyreno.sfl.progression;

import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;

/**
 * Tells the goal flow to testers: with debugging on, each goal started and completed (with the
 * event that completed it) is logged.
 */
public class SFLGoalTestHelper
{
	private static final String TAG = "SFLGoalTestHelper";

	private static SFLGoalTestHelper self;

	public static synchronized SFLGoalTestHelper instance()
	{
		if (self == null)
		{
			self = new SFLGoalTestHelper();
		}
		return self;
	}

	private SFLGoalTestHelper()
	{
	}

	public void onGoalStarted(SFLGoal goal)
	{
		if (SFLApp.isDebugOn())
		{
			Log.i(TAG, "Goal started: " + goal);
		}
	}

	public void onGoalCompleted(SFLGoal goal, SFLEvent event)
	{
		if (SFLApp.isDebugOn())
		{
			Log.i(TAG, "Goal completed: " + goal + " by " + event);
		}
	}
}
