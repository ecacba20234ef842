package com.cyreno.solitaire;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * The player's record, kept in the settings: games won and lost (single player, by draw mode),
 * winning and losing streaks, best score, time and moves, the high score of each scoring and
 * draw mode, hints and undos, and match results. hints and undos count the game in play; each
 * game's end adds them to the totals and starts them again.
 *
 * The settings open this class as a screen too (the public no-arg constructor).
 */
public class Statistics extends Activity
{
	/** How a match ended, for this player. NULL: the match did not count. */
	public enum MultiEndState
	{
		NULL, WON_CONFIRMED, WON_TIMESUP, WON_FORFEIT, TIED, LOST
	}

	public int hints;
	public int undos;

	private SharedPreferences prefs;
	private boolean sounds;

	public Statistics()
	{
	}

	public Statistics(SharedPreferences p)
	{
		prefs = p;
	}

	private int get(String key, int def)
	{
		return prefs == null ? def : prefs.getInt("Stats" + key, def);
	}

	private void put(SharedPreferences.Editor e, String key, int value)
	{
		e.putInt("Stats" + key, value);
	}

	public void setSounds(boolean s)
	{
		sounds = s;
	}

	public void incHints()
	{
		hints++;
	}

	public void incUndos()
	{
		undos++;
	}

	/**
	 * A single-player win. Bests and high scores count only when the draw mode stayed the same.
	 */
	public void gameWon(boolean drawThree, boolean drawThreeChanged, int moves, int time)
	{
		if (prefs == null)
			return;

		String mode = drawThree ? "3" : "1";
		SharedPreferences.Editor e = prefs.edit();
		put(e, "Wins", get("Wins", 0) + 1);
		put(e, "Wins" + mode, get("Wins" + mode, 0) + 1);
		int streak = Math.max(0, get("Streak", 0)) + 1;
		put(e, "Streak", streak);
		put(e, "LongestWinStreak", Math.max(streak, get("LongestWinStreak", 0)));

		if (!drawThreeChanged)
		{
			put(e, "BestScore", Math.max(Score.stdScore, get("BestScore", 0)));
			put(e, "BestTime", Math.min(time, get("BestTime", Integer.MAX_VALUE)));
			put(e, "BestMoves", Math.min(moves, get("BestMoves", Integer.MAX_VALUE)));
			if (Score.getScoring() == Score.STANDARD)
				put(e, "HighStd" + mode, Math.max(Score.score, get("HighStd" + mode, 0)));
			else if (Score.getScoring() == Score.VEGAS)
				put(e, "HighVegas" + mode, Math.max(Score.score, get("HighVegas" + mode, 0)));
		}
		endGame(e);
	}

	/**
	 * A single-player game given up (multi: a match game, which only the match result counts).
	 */
	public void gameLost(boolean drawThree, boolean drawThreeChanged, boolean multi, int moves, int time)
	{
		if (prefs == null)
			return;

		SharedPreferences.Editor e = prefs.edit();
		if (!multi)
		{
			String mode = drawThree ? "3" : "1";
			put(e, "Losses", get("Losses", 0) + 1);
			put(e, "Losses" + mode, get("Losses" + mode, 0) + 1);
			int streak = Math.min(0, get("Streak", 0)) - 1;
			put(e, "Streak", streak);
			put(e, "LongestLossStreak", Math.max(-streak, get("LongestLossStreak", 0)));
		}
		endGame(e);
	}

	/**
	 * A match game solved.
	 */
	public void gameWonMulti(boolean drawThree)
	{
		if (prefs == null)
			return;

		SharedPreferences.Editor e = prefs.edit();
		put(e, "MultiSolved", get("MultiSolved", 0) + 1);
		endGame(e);
	}

	public void multiEndMatch(MultiEndState state)
	{
		if (prefs == null || state == null || state == MultiEndState.NULL)
			return;

		String key = (state == MultiEndState.LOST) ? "MultiLosses" : (state == MultiEndState.TIED) ? "MultiTies" : "MultiWins";
		SharedPreferences.Editor e = prefs.edit();
		put(e, key, get(key, 0) + 1);
		if (state == MultiEndState.WON_FORFEIT)
			put(e, "MultiForfeitWins", get("MultiForfeitWins", 0) + 1);
		e.commit();
	}

	private void endGame(SharedPreferences.Editor e)
	{
		put(e, "Hints", get("Hints", 0) + hints);
		put(e, "Undos", get("Undos", 0) + undos);
		e.commit();
		hints = 0;
		undos = 0;
	}

	public int getTotalWinsNoMulti()
	{
		return get("Wins", 0);
	}

	public int getTotalGamesPlayed()
	{
		return get("Wins", 0) + get("Losses", 0);
	}

	public int getTotalLosses()
	{
		return get("Losses", 0);
	}

	/** Positive: games won in a row; negative: games lost in a row. */
	public int getCurrentStreak()
	{
		return get("Streak", 0);
	}

	public int getLongestWinStreak()
	{
		return get("LongestWinStreak", 0);
	}

	public int getLongestLossStreak()
	{
		return get("LongestLossStreak", 0);
	}

	public int getBestScore()
	{
		return get("BestScore", 0);
	}

	/** Seconds; Integer.MAX_VALUE before the first win. */
	public int getBestTime()
	{
		return get("BestTime", Integer.MAX_VALUE);
	}

	/** Integer.MAX_VALUE before the first win. */
	public int getBestMoves()
	{
		return get("BestMoves", Integer.MAX_VALUE);
	}

	public int getHighStd1Score()
	{
		return get("HighStd1", 0);
	}

	public int getHighStd3Score()
	{
		return get("HighStd3", 0);
	}

	public int getHighVegas1Score()
	{
		return get("HighVegas1", 0);
	}

	public int getHighVegas3Score()
	{
		return get("HighVegas3", 0);
	}

	public int getMultiWins()
	{
		return get("MultiWins", 0);
	}

	public int getMultiLosses()
	{
		return get("MultiLosses", 0);
	}

	public int getMultiTies()
	{
		return get("MultiTies", 0);
	}

	// ---------------------------------------------------------------- the screen (settings: Statistics)

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistics);
		prefs = getSharedPreferences("MWSolitaire", 0);

		TableLayout table = (TableLayout) findViewById(R.id.statsTable);
		int played = getTotalGamesPlayed();
		int won = getTotalWinsNoMulti();
		addRow(table, R.string.stats_played, String.valueOf(played));
		addRow(table, R.string.stats_won, String.valueOf(won));
		addRow(table, R.string.stats_lost, String.valueOf(getTotalLosses()));
		addRow(table, R.string.stats_win_percent, (played > 0 ? Math.round(won * 100f / played) : 0) + "%");
		addRow(table, R.string.stats_streak, String.valueOf(getCurrentStreak()));
		addRow(table, R.string.stats_longest_win, String.valueOf(getLongestWinStreak()));
		addRow(table, R.string.stats_longest_loss, String.valueOf(getLongestLossStreak()));
		addRow(table, R.string.stats_best_score, String.valueOf(getBestScore()));
		int time = getBestTime();
		addRow(table, R.string.stats_best_time, time == Integer.MAX_VALUE ? "--:--" : String.format("%d:%02d", time / 60, time % 60));
		int moves = getBestMoves();
		addRow(table, R.string.stats_best_moves, moves == Integer.MAX_VALUE ? "--" : String.valueOf(moves));
		addRow(table, R.string.stats_high_std1, String.valueOf(getHighStd1Score()));
		addRow(table, R.string.stats_high_std3, String.valueOf(getHighStd3Score()));
		addRow(table, R.string.stats_high_vegas1, "$" + getHighVegas1Score());
		addRow(table, R.string.stats_high_vegas3, "$" + getHighVegas3Score());
		addRow(table, R.string.stats_multi, getMultiWins() + " / " + getMultiLosses() + " / " + getMultiTies());

		findViewById(R.id.statsDone).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private void addRow(TableLayout table, int label, String value)
	{
		TableRow row = new TableRow(this);
		TextView labelView = new TextView(this);
		labelView.setText(label);
		labelView.setTextColor(Color.WHITE);
		labelView.setTextSize(18);
		TextView valueView = new TextView(this);
		valueView.setText(value);
		valueView.setTextColor(Color.rgb(0xfd, 0xcd, 0x05));
		valueView.setTextSize(18);
		valueView.setGravity(Gravity.RIGHT);
		row.addView(labelView);
		row.addView(valueView);
		table.addView(row);
	}
}
