/*
 * Walks the goal manager through one full cycle. Three slots of easy, medium and hard difficulty
 * are registered before init, game wins are published as "SFL.GameWon" events, and the test checks
 * the XP paid for each goal, a single bonus once every slot is done, and the reset at the next 3
 * o'clock timer. It ends by checking that a goal's saved progress is not lost when a fresh slot
 * loads and the storage manager commits while the goal is inactive. The listener records timer
 * expiries and counts bonuses.
 */
package com.cyreno.sfl.progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SFLGoalManagerTest
{
	/**
	 * The argument of each onTimerExpired call, in call order; the test reads the last one.
	 */
	private final List<Boolean> timerExpired = new ArrayList<>();
	private int bonuses;

	@Test
	public void goalsFromTheListPayXpAndBonusAndResetAtThree()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SFLApp.init(activity, new FrameLayout(activity), activity.getSharedPreferences("sfl", Context.MODE_PRIVATE));
		SFLGoalManager goals = SFLGoalManager.instance();
		// Slots and listener are set before init(), which is then expected to have given every
		// slot a current goal.
		goals.addGoalSlot(new SFLGoalSlot(0, SFLGoal.Difficulty.EASY));
		goals.addGoalSlot(new SFLGoalSlot(1, SFLGoal.Difficulty.MEDIUM));
		goals.addGoalSlot(new SFLGoalSlot(2, SFLGoal.Difficulty.HARD));
		goals.setListener(listener());
		goals.init();

		// Nine goals are expected in the loaded list.
		assertEquals(9, goals.getAllGoals().size());
		List<Integer> firstIds = new ArrayList<>();
		for (SFLGoalSlot slot : goals.getGoalSlots())
		{
			// Each slot's first goal has the first of that slot's allowed difficulties.
			assertEquals(slot.getAllowedDifficulties().get(0), slot.getCurrentGoal().getDifficulty());
			firstIds.add(slot.getCurrentGoal().getId());
		}

		SFLGoal easy = goals.getGoalSlotWithIndex(0).getCurrentGoal();
		// Winning as many games as the easy goal's count completes it and pays its XP reward,
		// which is all the XP earned so far.
		for (int i = 0; i < ((SFLGoals.WinGamesGoal) easy).getCount(); i++)
			winGame();
		assertEquals(SFLGoalSlot.State.GOAL_COMPLETE, goals.getGoalSlotWithIndex(0).getCurrentGoalState());
		assertEquals(easy.getXpReward(), SFLProgressionManager.instance().getXp());
		assertFalse(goals.hasBonusBeenAwarded());

		// At most 7 more wins, stopping as soon as the bonus is awarded; the bound keeps the loop
		// finite if the bonus never comes.
		for (int i = 0; i < 7 && !goals.hasBonusBeenAwarded(); i++)
			winGame();
		// Total XP must equal the bonus XP plus every slot's goal reward, and the bonus must have
		// been paid exactly once.
		int xp = SFLProgressionManager.instance().getBonusXp();
		for (SFLGoalSlot slot : goals.getGoalSlots())
			xp += slot.getCurrentGoal().getXpReward();
		assertEquals(xp, SFLProgressionManager.instance().getXp());
		assertEquals(1, bonuses);

		Calendar next = Calendar.getInstance();
		// The next expiry computed from now falls at hour 3 in local time.
		next.setTimeInMillis(goals.getNextTimerExpireTime(System.currentTimeMillis()));
		assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
		// Advancing the looper past the expiry fires the timer live, so its last report is false,
		// not in the past. Every slot must then hold a new, incomplete, active goal whose id
		// differs from its first goal's id.
		ShadowLooper.idleMainLooper(goals.getNextTimerExpireInTime() + 1000, TimeUnit.MILLISECONDS);
		assertEquals(Boolean.FALSE, timerExpired.get(timerExpired.size() - 1));
		assertFalse(goals.hasBonusBeenAwarded());
		for (SFLGoalSlot slot : goals.getGoalSlots())
		{
			assertEquals(SFLGoalSlot.State.GOAL_INCOMPLETE, slot.getCurrentGoalState());
			assertFalse(slot.isCompletedAnyGoal());
			assertNotEquals((int) firstIds.get(slot.getIndex()), slot.getCurrentGoal().getId());
			assertTrue(slot.getCurrentGoal().isActive());
		}

		// progress restored at a new start, where the goal is inactive until its slot loads it,
		// survives the next save
		SFLGoals.WinGamesGoal hard = (SFLGoals.WinGamesGoal) goals.getGoalSlotWithIndex(2).getCurrentGoal();
		// One win on the new hard goal records one game won.
		winGame();
		assertEquals(1, hard.getGamesWon());
		goals.saveData();
		// Marking the goal inactive mimics a new start before its slot has loaded it. A fresh slot
		// loading and the storage commit must not wipe the saved progress, which reloads as 1.
		hard.setActive(false);
		new SFLGoalSlot(2, SFLGoal.Difficulty.HARD).loadData();
		SFLStorageManager.instance().commit();
		hard.loadData();
		assertEquals(1, hard.getGamesWon());
	}

	/**
	 * Publishes the game-won event that win-count goals count.
	 */
	private static void winGame()
	{
		SFLEventManager.instance().publishEvent(new SFLEvent("SFL.GameWon"));
	}

	private SFLGoalManager.GoalManagerListener listener()
	{
		return new SFLGoalManager.GoalManagerListener()
		{
			public void onGoalCompleted(SFLGoal goal)
			{
			}

			public void onGoalCompletedPendingGameWin(SFLGoal goal)
			{
			}

			public boolean shouldGoalBeAllowed(SFLGoal goal)
			{
				return true;
			}

			public int getSkipToEasierGoalsMinSkips()
			{
				return 2;
			}

			public int[] getOnboardingGoalIDs(int goalSlotIndex)
			{
				return new int[0];
			}

			public void onTimerExpired(boolean happenedInPast)
			{
				timerExpired.add(happenedInPast);
			}

			public void onBonusAwarded()
			{
				bonuses++;
			}
		};
	}
}
