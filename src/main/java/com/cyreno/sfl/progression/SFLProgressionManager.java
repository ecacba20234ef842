package com.cyreno.sfl.progression;

import com.cyreno.sfl.common.SFLStorageManager;

/**
 * The player's experience points (XP), kept in local storage: goals and the daily bonus add to
 * them.
 */
public class SFLProgressionManager
{
	private static final String XP_KEY = "SFLProgressionManager_xp";
	private static final int BONUS_XP = 100;

	private static SFLProgressionManager self;

	public static synchronized SFLProgressionManager instance()
	{
		if (self == null)
		{
			self = new SFLProgressionManager();
		}
		return self;
	}

	private SFLProgressionManager()
	{
	}

	public synchronized void addXp(int xp)
	{
		SFLStorageManager.instance().putInt(XP_KEY, getXp() + xp).commit();
	}

	public int getXp()
	{
		return SFLStorageManager.instance().getInt(XP_KEY, 0);
	}

	/**
	 * The XP paid when every goal slot has completed a goal before the daily reset.
	 */
	public int getBonusXp()
	{
		return BONUS_XP;
	}

	/**
	 * The game shows no goals screen, so no goal badges either.
	 */
	public boolean isUiEnabled()
	{
		return false;
	}
}
