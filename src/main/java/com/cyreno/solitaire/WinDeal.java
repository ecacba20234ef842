package com.cyreno.solitaire;

import android.content.Context;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The leaderboards of one winning deal (by its game id) or daily deal (by its date): first plays,
 * best scores and fewest moves, ten places each.
 *
 * Stand-in for the game's scores server: the boards are kept in a file on the device, and a win
 * reported here is ranked against the earlier wins on this device only.
 */
public class WinDeal implements Serializable
{
	static final long serialVersionUID = 1L;

	private static final int PLACES = 10;

	private String gid;
	private DailyChallengeArchive.DailyDate date;
	private ArrayList<WinDealScore> firstPlays = new ArrayList<WinDealScore>();
	private ArrayList<WinDealScore> bestScores = new ArrayList<WinDealScore>();
	private ArrayList<WinDealScore> fewestMoves = new ArrayList<WinDealScore>();

	private WinDeal(String g, DailyChallengeArchive.DailyDate d)
	{
		gid = g;
		date = d;
	}

	/**
	 * The stored boards of a deal, empty when it was never won here. A daily deal goes by its date.
	 */
	public static WinDeal load(Context context, String gid, DailyChallengeArchive.DailyDate date)
	{
		File f = file(context, gid, date);
		if (f.exists())
		{
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
			{
				return (WinDeal) in.readObject();
			}
			catch (Throwable t)
			{
				// an unreadable file counts as no wins yet
			}
		}
		return new WinDeal(gid, date);
	}

	private static File file(Context context, String gid, DailyChallengeArchive.DailyDate date)
	{
		String key = (date != null) ? "d" + date.year + "_" + date.month + "_" + date.day : "g" + gid;
		return new File(context.getFilesDir(), "windeal_" + key + ".ser");
	}

	public DailyChallengeArchive.DailyDate getDate()
	{
		return date;
	}

	public String getGid()
	{
		return gid;
	}

	public List<WinDealScore> getFirstPlays()
	{
		return firstPlays;
	}

	public List<WinDealScore> getBestScores()
	{
		return bestScores;
	}

	public List<WinDealScore> getFewestMoves()
	{
		return fewestMoves;
	}

	private static final Comparator<WinDealScore> BY_SCORE = new Comparator<WinDealScore>()
	{
		public int compare(WinDealScore a, WinDealScore b)
		{
			if (a.score != b.score)
				return a.score > b.score ? -1 : 1;
			return Integer.compare(a.playTime, b.playTime);
		}
	};

	private static boolean place(ArrayList<WinDealScore> board, WinDealScore s, Comparator<WinDealScore> order)
	{
		board.add(s);
		Collections.sort(board, order);
		while (board.size() > PLACES)
			board.remove(board.size() - 1);
		return board.contains(s);
	}

	/**
	 * Ranks a win on the boards (first plays only on a first play) and stores them; true when it
	 * placed on any of them.
	 */
	public boolean report(Context context, WinDealScore s, boolean firstPlay)
	{
		boolean placed = false;
		if (firstPlay)
			placed |= place(firstPlays, s, BY_SCORE);
		placed |= place(bestScores, s, BY_SCORE);
		placed |= place(fewestMoves, s, WinDealScore.getMovesComparator());

		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, gid, date))))
		{
			out.writeObject(this);
		}
		catch (Throwable t)
		{
			// the boards stay as they were on disk
		}
		return placed;
	}
}
