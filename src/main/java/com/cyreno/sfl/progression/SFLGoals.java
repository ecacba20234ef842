/*
 * Maps goal type names from the goal list to goal classes and defines the "WinGames" goal. That
 * goal registers for "SFL.GameWon" events when loaded, counts wins only while active, and reports
 * completion once the count is reached.
 */
package com.cyreno.sfl.progression;

import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;

import java.util.Map;

/**
 * The goal types, by the "type" name used in the goal list.
 */
public class SFLGoals
{
	public static SFLGoal getNewGoalFromTypeString(String type)
	{
		// The unknown types and null both yield null, since equals is called on the literal.
		if ("WinGames".equals(type))
		{
			return new WinGamesGoal();
		}
		return null;
	}

	/**
	 * "WinGames": win "count" games (each "SFL.GameWon" event while active counts one).
	 */
	public static class WinGamesGoal extends SFLGoal implements SFLEventManager.EventHandler
	{
		private int count;
		private int gamesWon;

		@Override
		protected boolean loadParameters(Map<String, Object> params)
		{
			// A missing count throws, which validateAndLoadParameters turns into false.
			count = ((Number) params.get("count")).intValue();
			if (count < 1)
			{
				return false;
			}
			// Every goal that loads successfully is registered, whether active or not; handleEvent
			// ignores events while the goal is inactive.
			SFLEventManager.instance().registerEventTopics(this, "SFL.GameWon");
			return true;
		}

		@Override
		public SFLEventManager.EventStatus handleEvent(SFLEvent event)
		{
			if (isActive())
			{
				gamesWon++;
				saveData();
				// For example, with count 3, the third win triggers goalDone. goalDone commits the
				// saved progress and reports the goal to SFLGoalManager.
				if (gamesWon >= count)
				{
					goalDone(event);
				}
				else
				{
					// Each win is committed at once, so progress survives even if the app is
					// closed between games.
					SFLStorageManager.instance().commit();
				}
			}
			return SFLEventManager.EventStatus.DONT_CARE;
		}

		public int getGamesWon()
		{
			return gamesWon;
		}

		public int getCount()
		{
			return count;
		}

		@Override
		public void resetData()
		{
			// This resets only the in-memory count; setActive saves it right afterwards.
			gamesWon = 0;
		}

		@Override
		public void loadData()
		{
			// Reads the key "SFLGoal_<id>_won", defaulting to 0 wins.
			gamesWon = SFLStorageManager.instance().getInt(storageKey("won"), 0);
		}

		@Override
		public void saveData()
		{
			SFLStorageManager.instance().putInt(storageKey("won"), gamesWon);
		}
	}
}
