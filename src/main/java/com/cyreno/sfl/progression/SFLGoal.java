package com.cyreno.sfl.progression;

import com.cyreno.sfl.common.SFLStorageManager;

import java.util.Locale;
import java.util.Map;

/**
 * A goal from the goal list (res/raw/progression_goals.json). Every entry has "type", "id",
 * "difficulty" (EASY, MEDIUM or HARD), "weight" (chance of being drawn, default 1) and "xp" (the
 * reward); each type reads its own further values. While active, a goal tracks its progress and
 * reports itself to SFLGoalManager when done.
 */
public abstract class SFLGoal
{
	public enum Difficulty
	{
		EASY(0),
		MEDIUM(1),
		HARD(1);

		private final int skipToEasierGoalsModifier;

		Difficulty(int skipToEasierGoalsModifier)
		{
			this.skipToEasierGoalsModifier = skipToEasierGoalsModifier;
		}

		/**
		 * Added to the number of skips after which the next goal comes from an easier difficulty.
		 */
		public int getSkipToEasierGoalsModifier()
		{
			return skipToEasierGoalsModifier;
		}

		public Difficulty getNextEasierDifficulty()
		{
			return this == EASY ? EASY : values()[ordinal() - 1];
		}
	}

	private int id;
	public Difficulty difficulty;
	private double weight = 1;
	private int xpReward;
	private boolean active;

	public int getId()
	{
		return id;
	}

	public Difficulty getDifficulty()
	{
		return difficulty;
	}

	public double getWeight()
	{
		return weight;
	}

	public int getXpReward()
	{
		return xpReward;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * A goal that becomes active starts from no progress (also in storage, at the next commit).
	 */
	public void setActive(boolean active)
	{
		if (active && !this.active)
		{
			resetData();
			saveData();
		}
		this.active = active;
	}

	public boolean shouldBeAllowed()
	{
		return true;
	}

	/**
	 * Reads the common values, then the type's own; false when one is missing or wrong.
	 */
	public boolean validateAndLoadParameters(Map<String, Object> params)
	{
		try
		{
			id = ((Number) params.get("id")).intValue();
			difficulty = Difficulty.valueOf(((String) params.get("difficulty")).toUpperCase(Locale.US));
			if (params.get("weight") != null)
			{
				weight = ((Number) params.get("weight")).doubleValue();
			}
			xpReward = ((Number) params.get("xp")).intValue();
			return loadParameters(params);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	protected abstract boolean loadParameters(Map<String, Object> params);

	/**
	 * Clears the progress.
	 */
	public abstract void resetData();

	protected String storageKey(String name)
	{
		return "SFLGoal_" + id + "_" + name;
	}

	/**
	 * Restores the progress saved by saveData.
	 */
	public abstract void loadData();

	/**
	 * Puts the progress into SFLStorageManager's pending edit.
	 */
	public abstract void saveData();

	protected void goalDone(com.cyreno.sfl.common.SFLEvent event)
	{
		SFLStorageManager.instance().commit();
		SFLGoalManager.instance().goalCompleted(this, false, event);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(id=" + id + ", " + difficulty + ", xp=" + xpReward + ", active=" + active + ")";
	}
}
