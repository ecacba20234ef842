package com.cyreno.solitaire;

import android.content.SharedPreferences;

import java.util.Stack;

/**
 * The score of the game in play. Scoring modes: 0 none, 1 standard, 2 Vegas. The standard score
 * (stdScore) is kept in every mode, since leaderboards and matches use it; score is the one shown.
 *
 * Standard: waste to tableau +5, waste or tableau to foundation +10, a tableau card turned +5,
 * foundation to tableau -15, turning the waste back into the stock -100 (draw one) or -20 (draw
 * three), -2 every ten seconds of a timed game, and at a win of a timed game a bonus of
 * 700000 / seconds when it took at least 30 seconds. The standard score never drops below 0.
 * Vegas: -52 to deal, +5 for each card put on a foundation, -5 for each taken back; one pass
 * through the stock when drawing one, three when drawing three. With Vegas cumulative, each game
 * starts from the total the last one ended with.
 *
 * The piles report each move as they push it on the undo stack, so undo can give back what the
 * move earned or cost: undo() reverses the last recorded move; undoFromTableau() takes back the 5
 * points of a card turned or of a waste card played to a tableau, which are not recorded.
 */
public class Score
{
	public static final int	NONE		= 0;
	public static final int	STANDARD	= 1;
	public static final int	VEGAS		= 2;

	public static int		score;
	public static int		stdScore;
	public static int		endTime;
	public static boolean	loadingGame;

	public boolean			gameInProgress;

	private static int		vegasScore;
	private static int		vegasBase;
	private static int		scoring				= STANDARD;
	private static int		configuredScoring	= STANDARD;
	private static boolean	vegasCumulative;
	private static boolean	restoreCumulative;
	/** The Vegas game in play counts toward the cumulative total. */
	private static boolean	gameCumulative;
	private static boolean	firstPlay;
	private static boolean	timed				= true;
	private static int		timesThroughDeck;
	private static int		draws				= 1;
	/** {standard change, Vegas change} of each recorded move, the last on top. */
	private static final Stack<int[]> history	= new Stack<int[]>();

	public Score(Solitaire activity)
	{
		SharedPreferences p = Solitaire.settings;
		if (p == null)
			return;

		stdScore			= p.getInt("ScoreStd", 0);
		vegasScore			= p.getInt("ScoreVegas", 0);
		vegasBase			= p.getInt("ScoreVegasBase", 0);
		scoring				= p.getInt("ScoreMode", p.getInt("Score", STANDARD));
		configuredScoring	= p.getInt("Score", STANDARD);
		timed				= p.getBoolean("ScoreTimed", true);
		timesThroughDeck	= p.getInt("ScorePasses", 0);
		draws				= p.getInt("ScoreDraws", 1);
		firstPlay			= p.getBoolean("ScoreFirstPlay", false);
		gameInProgress		= p.getBoolean("ScoreInProgress", false);
		gameCumulative		= p.getBoolean("ScoreCumulative", false);
		history.clear();
		String h = p.getString("ScoreHistory", "");
		for (String e : h.split(";"))
		{
			String[] v = e.split(",");
			if (v.length == 2)
				history.push(new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]) });
		}
		update();
	}

	// ---- settings ----

	public static int getConfiguredScoring()
	{
		return configuredScoring;
	}

	public static int getScoring()
	{
		return scoring;
	}

	/**
	 * Takes effect at the next deal, or now when no game is in progress.
	 */
	public void setScoring(int s)
	{
		configuredScoring = s;
		if (!gameInProgress)
			scoring = s;
		update();
	}

	public static boolean isVegasCumulative()
	{
		return vegasCumulative;
	}

	public void setVegasCumulative(boolean c)
	{
		vegasCumulative = c;
	}

	public static boolean isFirstPlay()
	{
		return firstPlay;
	}

	public static void setFirstPlay(boolean f)
	{
		firstPlay = f;
	}

	public static int getTimesThroughDeck()
	{
		return timesThroughDeck;
	}

	// ---- game ----

	/**
	 * A match is always scored the standard way.
	 */
	public void newGame(boolean timedGame, boolean multi)
	{
		// a cumulative Vegas game left unfinished passes its total on
		if (scoring == VEGAS && gameCumulative && gameInProgress && Solitaire.settings != null)
			Solitaire.settings.edit().putInt("VegasCumulativeScore", vegasScore).commit();

		scoring				= multi ? STANDARD : configuredScoring;
		timed				= timedGame;
		timesThroughDeck	= 0;
		endTime				= 0;
		stdScore			= 0;
		history.clear();

		vegasBase = 0;
		gameCumulative = scoring == VEGAS && (vegasCumulative || restoreCumulative);
		if (gameCumulative && Solitaire.settings != null)
			vegasBase = Solitaire.settings.getInt("VegasCumulativeScore", 0);
		restoreCumulative	= false;
		vegasScore			= vegasBase - 52;
		gameInProgress		= true;
		update();
	}

	/**
	 * Ends a won game of the given length in seconds.
	 */
	public void endGame(int time)
	{
		endTime = time;
		if (timed && time >= 30)
			stdScore += 700000 / time;
		gameInProgress = false;
		update();
		saveScore();
	}

	/**
	 * Called by the game clock when a multiple of ten seconds has passed.
	 */
	public void tenseconds(int sec)
	{
		if (timed && !loadingGame && sec > 0)
		{
			stdScore = Math.max(0, stdScore - 2);
			update();
		}
	}

	/**
	 * The stock has run out: one more pass through the deck.
	 */
	public void thruDeck(int drawCount)
	{
		draws = drawCount;
		timesThroughDeck++;
	}

	/**
	 * The waste was turned back into the stock; the move is already on the undo stack.
	 */
	public void thruDeckForScore(int drawCount)
	{
		draws = drawCount;
		int before = stdScore;
		stdScore = Math.max(0, stdScore - (drawCount == 3 ? 20 : 100));
		history.push(new int[] { stdScore - before, 0 });
		update();
	}

	/**
	 * Vegas allows one pass through the stock when drawing one, three when drawing three.
	 */
	public static boolean stockBlocked()
	{
		return scoring == VEGAS && timesThroughDeck >= (draws == 3 ? 3 : 1);
	}

	// ---- moves, as the piles report them ----

	/**
	 * A move of cards between piles (indexes as in Move). Moves between foundations, and a king
	 * moved from a pile it leaves empty to an empty pile, are not counted and not recorded.
	 */
	static void moveMade(int from, int to, boolean counted)
	{
		if (loadingGame || !counted)
			return;

		int std = 0;
		int vegas = 0;
		boolean toFoundation = to >= 7 && to < 11;
		boolean fromFoundation = from >= 7 && from < 11;

		if (toFoundation && !fromFoundation)
		{
			std = 10;
			vegas = 5;
		}
		else if (fromFoundation && to < 7)
		{
			std = Math.max(-15, -stdScore);
			vegas = -5;
		}
		else if (from == 12 && to < 7)
		{
			// Not recorded: MWView's undo takes it back with undoFromTableau().
			stdScore += 5;
		}

		stdScore += std;
		vegasScore += vegas;
		history.push(new int[] { std, vegas });
		update();
	}

	/**
	 * A face-down tableau card was turned up after a move.
	 */
	static void cardTurned()
	{
		if (loadingGame)
			return;
		stdScore += 5;
		update();
	}

	/**
	 * Undoing a move gives back what the last recorded move earned or cost.
	 */
	public void undo()
	{
		if (!history.empty())
		{
			int[] d = history.pop();
			stdScore = Math.max(0, stdScore - d[0]);
			vegasScore -= d[1];
			update();
		}
	}

	/**
	 * Takes back the 5 points of a card turned or of a waste card played to a tableau.
	 */
	public static void undoFromTableau()
	{
		stdScore = Math.max(0, stdScore - 5);
		update();
	}

	/**
	 * Undoing the draw that emptied the stock takes that pass back.
	 */
	public void undoThru()
	{
		if (timesThroughDeck > 0)
			timesThroughDeck--;
	}

	// ---- Vegas cumulative ----

	/**
	 * Keeps the running Vegas total for when cumulative scoring is turned on again (the game in
	 * play still ends into it).
	 */
	public void saveVegasCumulativeScore()
	{
		if (Solitaire.settings != null && scoring == VEGAS && gameCumulative)
			Solitaire.settings.edit().putInt("VegasCumulativeScore", vegasScore).commit();
	}

	/**
	 * The next Vegas game starts from the kept total.
	 */
	public void restoreVegasCumulativeOnNextGame()
	{
		restoreCumulative = true;
	}

	/**
	 * Erases the total; the game in play keeps only its own score.
	 */
	public void eraseVegasCumulativeScore()
	{
		if (Solitaire.settings != null)
			Solitaire.settings.edit().putInt("VegasCumulativeScore", 0).commit();
		if (gameCumulative)
		{
			vegasScore -= vegasBase;
			vegasBase = 0;
			gameCumulative = false;
			update();
		}
	}

	/**
	 * Stores the game's scores so that a saved game resumes with them, and the running Vegas
	 * total when cumulative.
	 */
	public void saveScore()
	{
		SharedPreferences p = Solitaire.settings;
		if (p == null)
			return;

		StringBuilder h = new StringBuilder();
		for (int[] d : history)
			h.append(d[0]).append(',').append(d[1]).append(';');

		SharedPreferences.Editor e = p.edit();
		e.putInt("ScoreStd", stdScore);
		e.putInt("ScoreVegas", vegasScore);
		e.putInt("ScoreVegasBase", vegasBase);
		e.putInt("ScoreMode", scoring);
		e.putBoolean("ScoreTimed", timed);
		e.putInt("ScorePasses", timesThroughDeck);
		e.putInt("ScoreDraws", draws);
		e.putBoolean("ScoreFirstPlay", firstPlay);
		e.putBoolean("ScoreInProgress", gameInProgress);
		e.putBoolean("ScoreCumulative", gameCumulative);
		e.putString("ScoreHistory", h.toString());
		if (scoring == VEGAS && gameCumulative)
			e.putInt("VegasCumulativeScore", vegasScore);
		e.commit();
	}

	private static void update()
	{
		score = (scoring == VEGAS) ? vegasScore : stdScore;
	}
}
