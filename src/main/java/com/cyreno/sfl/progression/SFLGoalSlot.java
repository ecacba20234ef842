/*
 * Keeps one goal slot's state (current and previous goal, completion state, skip and seen
 * counters) and persists it through SFLStorageManager. Its keys are prefixed with the slot index,
 * so slots never overwrite each other. loadData turns the saved goal IDs back into goals through
 * SFLGoalManager, so the goal list must be loaded first. saveData only puts values into the
 * pending edit; the caller must commit them. The copy constructor copies the difficulty list but
 * shares the goal objects.
 */
package com.cyreno.sfl.progression;

import com.cyreno.sfl.common.SFLStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One of the daily goal places. It holds its current goal and that goal's state, and draws its
 * goals from the difficulties it allows.
 */
public class SFLGoalSlot
{
	public enum State
	{
		GOAL_INCOMPLETE,
		GOAL_COMPLETE,
		GOAL_COMPLETE_PENDING_GAME_WIN
	}

	private final int index;
	private final List<SFLGoal.Difficulty> allowedDifficulties;
	private SFLGoal currentGoal;
	private SFLGoal lastGoalSeen;
	private State currentGoalState = State.GOAL_INCOMPLETE;
	private boolean completedAnyGoal;
	private int skipToEasierGoalCount;
	private int numGoalsSeen;

	public SFLGoalSlot(int index, SFLGoal.Difficulty... allowedDifficulties)
	{
		this.index = index;
		// Copied into a new list, so later changes to the caller's array do not reach the slot.
		this.allowedDifficulties = new ArrayList<>(Arrays.asList(allowedDifficulties));
	}

	public SFLGoalSlot(SFLGoalSlot other)
	{
		index = other.index;
		allowedDifficulties = new ArrayList<>(other.allowedDifficulties);
		// The same goal objects are shared with the original slot, so progress changes on them
		// show in both.
		currentGoal = other.currentGoal;
		lastGoalSeen = other.lastGoalSeen;
		currentGoalState = other.currentGoalState;
		completedAnyGoal = other.completedAnyGoal;
		skipToEasierGoalCount = other.skipToEasierGoalCount;
		numGoalsSeen = other.numGoalsSeen;
	}

	public int getIndex()
	{
		return index;
	}

	public List<SFLGoal.Difficulty> getAllowedDifficulties()
	{
		return allowedDifficulties;
	}

	public SFLGoal getCurrentGoal()
	{
		return currentGoal;
	}

	/**
	 * The goal replaced becomes the last goal seen.
	 */
	public void setCurrentGoal(SFLGoal goal)
	{
		// Setting the same goal again, or replacing none, leaves lastGoalSeen unchanged.
		if (currentGoal != null && currentGoal != goal)
		{
			lastGoalSeen = currentGoal;
		}
		currentGoal = goal;
	}

	public SFLGoal getLastGoalSeen()
	{
		return lastGoalSeen;
	}

	public State getCurrentGoalState()
	{
		return currentGoalState;
	}

	public void setCurrentGoalState(State state)
	{
		currentGoalState = state;
	}

	public boolean isCompletedAnyGoal()
	{
		return completedAnyGoal;
	}

	public void setCompletedAnyGoal(boolean value)
	{
		completedAnyGoal = value;
	}

	public int getSkipToEasierGoalCount()
	{
		return skipToEasierGoalCount;
	}

	public void setSkipToEasierGoalCount(int count)
	{
		skipToEasierGoalCount = count;
	}

	public int getNumGoalsSeen()
	{
		return numGoalsSeen;
	}

	public void setNumGoalsSeen(int count)
	{
		numGoalsSeen = count;
	}

	private String key(String name)
	{
		// Example: slot 2 and "state" give "SFLGoalSlot_2_state".
		return "SFLGoalSlot_" + index + "_" + name;
	}

	/**
	 * Restores the slot (the goal list must be loaded first); an unfinished current goal goes on
	 * with its saved progress, which is also put back over the reset that activation leaves in
	 * the pending edit.
	 */
	public void loadData()
	{
		SFLStorageManager storage = SFLStorageManager.instance();
		SFLGoalManager manager = SFLGoalManager.instance();
		// A saved value of -1 means no goal, matching what saveData writes for null.
		currentGoal = manager.getGoalWithID(storage.getInt(key("goal"), -1));
		lastGoalSeen = manager.getGoalWithID(storage.getInt(key("lastGoal"), -1));
		// The state is stored as an ordinal, so reordering State would change what saved values
		// mean. The default 0 is GOAL_INCOMPLETE.
		currentGoalState = State.values()[storage.getInt(key("state"), 0)];
		completedAnyGoal = storage.getBoolean(key("completedAny"), false);
		skipToEasierGoalCount = storage.getInt(key("skips"), 0);
		numGoalsSeen = storage.getInt(key("seen"), 0);
		// Only an unfinished goal is reactivated; a completed one keeps its stored progress
		// untouched.
		if (currentGoal != null && currentGoalState == State.GOAL_INCOMPLETE)
		{
			// This call must come before loadData: activation resets the progress, and running it
			// afterwards would wipe the progress just loaded.
			currentGoal.setActive(true);
			currentGoal.loadData();
			// This writes the loaded progress back over the zero that activation put in the
			// pending edit.
			currentGoal.saveData();
		}
	}

	public void saveData()
	{
		SFLStorageManager.instance()
			.putInt(key("goal"), currentGoal == null ? -1 : currentGoal.getId())
			.putInt(key("lastGoal"), lastGoalSeen == null ? -1 : lastGoalSeen.getId())
			.putInt(key("state"), currentGoalState.ordinal())
			.putBoolean(key("completedAny"), completedAnyGoal)
			.putInt(key("skips"), skipToEasierGoalCount)
			.putInt(key("seen"), numGoalsSeen);
		// The goal's progress goes into the same pending edit, so one commit stores the slot and
		// its goal together.
		if (currentGoal != null)
		{
			currentGoal.saveData();
		}
	}

	@Override
	public String toString()
	{
		return "SFLGoalSlot " + index + " " + allowedDifficulties + ": " + currentGoal + " " + currentGoalState
			+ ", completedAny=" + completedAnyGoal + ", skips=" + skipToEasierGoalCount + ", seen=" + numGoalsSeen;
	}
}
