package com.cyreno.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The 52 cards in the order MWView deals them: cards[0..27] to the tableaus row by row (the first
 * seven one to each pile), cards[28..51] to the stock, cards[51] on its top.
 *
 * Besides random deals it holds winning deals: deals known to be winnable, each with a solution
 * that SolutionPlayer plays move by move (res/raw/windeals1 for draw one, windeals3 for draw
 * three; a line is "gid;order;moves", the order two characters a card (suit, rank in base 36), a
 * move four (type, from, to, count in base 36), as in Move). The daily deal of a date is one of
 * them, always the same for the same date and draw mode.
 */
public class Deck
{
	public Card[] cards;
	public boolean drawThree;
	public boolean playingAWinner;
	public WinDealScore currentScore;
	public boolean currentScoreFirstPlay;

	private static final Random random = new Random();
	private static String[][] winners = new String[2][];

	private final Context context;
	private String gid;
	private DailyChallengeArchive.DailyDate dailyDate;
	private ArrayList<Move> solution;
	private int nextMove;
	private WinDeal winDeal;

	public Deck(Context ctx, ImageManager im, boolean d3, Solitaire activity)
	{
		context = ctx;
		drawThree = d3;
		cards = new Card[52];
		for (int s = 1; s <= 4; s++)
			for (int r = 1; r <= 13; r++)
				cards[(s - 1) * 13 + r - 1] = new Card(ctx, im, s, r);

		restore();
	}

	public Card[] getCards()
	{
		return cards;
	}

	// ---- the current deal ----

	/**
	 * A random deal.
	 */
	public void shuffle()
	{
		for (int i = 51; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			Card c = cards[i];
			cards[i] = cards[j];
			cards[j] = c;
		}
		setDeal(null, null, false);
	}

	/**
	 * The draw mode the next deal is played in: the setting, which MWView copies into drawThree
	 * when it deals.
	 */
	private void nextDrawMode()
	{
		if (Solitaire.settings != null)
			drawThree = Solitaire.settings.getBoolean("DrawThree", drawThree);
	}

	/**
	 * A random winning deal of the draw mode set for the next deal; false when there is none.
	 */
	public boolean getAWinner()
	{
		nextDrawMode();
		String[] list = winnerList(drawThree);
		if (list.length == 0)
			return false;

		String line = list[random.nextInt(list.length)];
		if (list.length > 1 && line.split(";")[0].equals(gid))
			line = list[(indexOf(list, line) + 1) % list.length];
		return playWinner(line, null);
	}

	/**
	 * The winning deal with this game id (of either draw mode), as a daily deal when daily.
	 */
	public boolean getThisWinner(int id, boolean daily)
	{
		for (int m = 0; m < 2; m++)
		{
			for (String line : winnerList(m == 1))
			{
				if (line.startsWith(id + ";"))
					return playWinner(line, daily ? DailyChallengeArchive.DailyDate.today() : null);
			}
		}
		return false;
	}

	/**
	 * The daily deal of a date: the same winning deal for the same date and draw mode.
	 */
	public boolean getDailyWinner(DailyChallengeArchive.DailyDate date)
	{
		nextDrawMode();
		String[] list = winnerList(drawThree);
		if (list.length == 0 || date == null)
			return false;

		long day = date.year * 372L + date.month * 31L + date.day;
		int i = (int) (((day * 2654435761L) >>> 8) % list.length);
		return playWinner(list[i], new DailyChallengeArchive.DailyDate(date));
	}

	/**
	 * The first-time player's deal: the winning deal with the shortest solution, played as a plain
	 * deal.
	 */
	public void dealFTUE()
	{
		nextDrawMode();
		String[] list = winnerList(drawThree);
		String best = null;
		for (String line : list)
		{
			if (best == null || line.length() < best.length())
				best = line;
		}
		if (best == null)
		{
			shuffle();
			return;
		}
		setOrder(best.split(";")[1]);
		setDeal(null, null, false);
	}

	private boolean playWinner(String line, DailyChallengeArchive.DailyDate date)
	{
		String[] f = line.split(";");
		if (f.length != 3 || !setOrder(f[1]))
			return false;

		setDeal(f[0], date, true);
		solution = parseMoves(f[2]);
		return true;
	}

	private void setDeal(String id, DailyChallengeArchive.DailyDate date, boolean winner)
	{
		gid = id;
		dailyDate = date;
		playingAWinner = winner;
		solution = null;
		nextMove = 0;
		currentScore = null;
		currentScoreFirstPlay = false;
		winDeal = winner ? WinDeal.load(context, gid, dailyDate) : null;
	}

	public void setPlayingAWinner(boolean winner)
	{
		playingAWinner = winner;
	}

	public String getGid()
	{
		return gid;
	}

	public String getDisplayGid()
	{
		if (dailyDate != null)
			return getDisplayGid(dailyDate);
		return gid == null ? "" : gid;
	}

	public static String getDisplayGid(DailyChallengeArchive.DailyDate date)
	{
		return String.format("%d%02d%02d", date.year, date.month + 1, date.day);
	}

	public boolean isPlayingDailyChallenge()
	{
		return dailyDate != null;
	}

	public DailyChallengeArchive.DailyDate getDailyChallengeDate()
	{
		return dailyDate;
	}

	public void clearDailyChallengeDate()
	{
		dailyDate = null;
	}

	// ---- the solution ----

	public boolean solutionReady()
	{
		return playingAWinner && solution != null;
	}

	public boolean hasNextMove()
	{
		return solution != null && nextMove < solution.size();
	}

	/**
	 * The next move of the solution, null after the last.
	 */
	public Move getNextMove()
	{
		return hasNextMove() ? solution.get(nextMove++) : null;
	}

	/**
	 * The moves of the solution as MWView counts moves (turning the waste back is not one).
	 */
	public int getSolutionLength()
	{
		int n = 0;
		if (solution != null)
		{
			for (Move m : solution)
			{
				if (m.type != Move.RECYCLE)
					n++;
			}
		}
		return n;
	}

	// ---- the cards ----

	/**
	 * Gathers the cards, shown face down, for a new deal; the solution starts again from its first
	 * move.
	 */
	public void stack()
	{
		for (int i = 51; i >= 0; i--)
		{
			Card c = cards[i];
			c.setStack(null);
			c.setShowFront(false);
			c.setVisibility(View.VISIBLE);
			c.bringToFront();
		}
		nextMove = 0;
	}

	public void show()
	{
		for (Card c : cards)
			c.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		for (Card c : cards)
			c.setVisibility(View.INVISIBLE);
	}

	public void clear()
	{
		for (Card c : cards)
		{
			if (c != null)
				c.terminate();
		}
	}

	public void changeCardBack(ImageManager im)
	{
		for (Card c : cards)
			c.setImageManager(im);
	}

	/**
	 * Puts the cards back in the order of a saved game (each at its saved deal position, face up
	 * or down as saved). Throws when the saved cards are not the 52 cards once each.
	 */
	public void orderCards(ArrayList<SaveGameCard> saved)
	{
		Card[] byId = byId();
		Card[] order = new Card[52];
		for (SaveGameCard s : saved)
		{
			Card c = byId[(s.suit - 1) * 13 + s.rank - 1];
			if (order[s.cardIndex] != null || c == null)
				throw new IllegalArgumentException("saved cards repeat");
			byId[(s.suit - 1) * 13 + s.rank - 1] = null;
			order[s.cardIndex] = c;
			c.setShowFront(s.front == 1);
		}
		System.arraycopy(order, 0, cards, 0, 52);
	}

	/**
	 * The deal order in 52 bytes, a card each: (suit - 1) * 13 + rank - 1.
	 */
	public byte[] encodeDeckCompact()
	{
		byte[] b = new byte[52];
		for (int i = 0; i < 52; i++)
			b[i] = (byte) ((cards[i].getSuit() - 1) * 13 + cards[i].getRank() - 1);
		return b;
	}

	/**
	 * Takes a deal sent by encodeDeckCompact; false, leaving the deck alone, when it is not one.
	 */
	public boolean decodeDeckCompact(byte[] b)
	{
		if (b == null || b.length != 52)
			return false;

		Card[] byId = byId();
		Card[] order = new Card[52];
		for (int i = 0; i < 52; i++)
		{
			int id = b[i];
			if (id < 0 || id >= 52 || byId[id] == null)
				return false;
			order[i] = byId[id];
			byId[id] = null;
		}
		System.arraycopy(order, 0, cards, 0, 52);
		setDeal(null, null, false);
		return true;
	}

	private Card[] byId()
	{
		Card[] byId = new Card[52];
		for (Card c : cards)
			byId[(c.getSuit() - 1) * 13 + c.getRank() - 1] = c;
		return byId;
	}

	private boolean setOrder(String order)
	{
		if (order.length() != 104)
			return false;

		byte[] b = new byte[52];
		for (int i = 0; i < 52; i++)
		{
			int s = Character.digit(order.charAt(2 * i), 36);
			int r = Character.digit(order.charAt(2 * i + 1), 36);
			b[i] = (byte) ((s - 1) * 13 + r - 1);
		}
		return decodeDeckCompact(b);
	}

	private String getOrder()
	{
		StringBuilder sb = new StringBuilder();
		for (Card c : cards)
			sb.append(Character.forDigit(c.getSuit(), 36)).append(Character.forDigit(c.getRank(), 36));
		return sb.toString();
	}

	// ---- saving ----

	/**
	 * Stores the deal (order, game id, daily date) so that a saved game and a replay find it again.
	 */
	public void save()
	{
		SharedPreferences p = Solitaire.settings;
		if (p == null)
			return;

		p.edit().putString("DeckOrder", getOrder())
				.putString("DeckGid", gid)
				.putString("DeckDaily", dailyDate != null ? dailyDate.toParsableString() : null)
				.putBoolean("DeckWinner", playingAWinner)
				.putBoolean("DeckDrawThree", drawThree)
				.commit();
	}

	private void restore()
	{
		SharedPreferences p = Solitaire.settings;
		if (p == null || p.getString("DeckOrder", null) == null)
			return;

		if (!setOrder(p.getString("DeckOrder", "")))
			return;

		drawThree = p.getBoolean("DeckDrawThree", drawThree);
		String id = p.getString("DeckGid", null);
		String daily = p.getString("DeckDaily", null);
		DailyChallengeArchive.DailyDate date = daily != null ? DailyChallengeArchive.DailyDate.parseFromString(daily) : null;
		boolean winner = p.getBoolean("DeckWinner", false);

		setDeal(id, date, winner);
		if (id != null)
		{
			for (int m = 0; m < 2; m++)
			{
				for (String line : winnerList(m == 1))
				{
					if (line.startsWith(id + ";"))
						solution = parseMoves(line.split(";")[2]);
				}
			}
		}
	}

	/**
	 * Reads the leaderboards of the deal in play again.
	 */
	public void refreshWinDeal()
	{
		if (playingAWinner)
			winDeal = WinDeal.load(context, gid, dailyDate);
	}

	// ---- leaderboards ----

	/**
	 * Reports a win of the deal in play; true when it placed on a leaderboard. Only winning and
	 * daily deals have leaderboards.
	 */
	public boolean reportWinner(int undos, int hints, String uuid, WinDealScore score, boolean firstPlay)
	{
		currentScore = score;
		currentScoreFirstPlay = firstPlay;
		if (!playingAWinner || winDeal == null)
			return false;

		return winDeal.report(context, score, firstPlay);
	}

	public List<WinDealScore> getFirstPlays()
	{
		return winDeal != null ? winDeal.getFirstPlays() : new ArrayList<WinDealScore>();
	}

	public List<WinDealScore> getBestScores()
	{
		return winDeal != null ? winDeal.getBestScores() : new ArrayList<WinDealScore>();
	}

	public List<WinDealScore> getFewestMoveScores()
	{
		return winDeal != null ? winDeal.getFewestMoves() : new ArrayList<WinDealScore>();
	}

	public int getBestScore()
	{
		int best = 0;
		for (WinDealScore s : getBestScores())
			best = Math.max(best, s.score);
		return best;
	}

	public int getBestTime()
	{
		int best = Integer.MAX_VALUE;
		for (WinDealScore s : getBestScores())
			best = Math.min(best, s.playTime);
		return best;
	}

	public int getBestMoves()
	{
		int best = Integer.MAX_VALUE;
		for (WinDealScore s : getFewestMoveScores())
			best = Math.min(best, s.moves);
		return best;
	}

	// ---- the winning deals file ----

	private String[] winnerList(boolean three)
	{
		int m = three ? 1 : 0;
		if (winners[m] == null)
		{
			ArrayList<String> lines = new ArrayList<String>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(three ? R.raw.windeals3 : R.raw.windeals1), "US-ASCII")))
			{
				String line;
				while ((line = r.readLine()) != null)
				{
					if (line.split(";").length == 3)
						lines.add(line.trim());
				}
			}
			catch (Throwable t)
			{
				// no winning deals then
			}
			winners[m] = lines.toArray(new String[0]);
		}
		return winners[m];
	}

	private static int indexOf(String[] list, String line)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].equals(line))
				return i;
		}
		return 0;
	}

	private static ArrayList<Move> parseMoves(String s)
	{
		ArrayList<Move> moves = new ArrayList<Move>(s.length() / 4);
		for (int i = 0; i + 3 < s.length(); i += 4)
		{
			moves.add(new Move(Character.digit(s.charAt(i), 36), Character.digit(s.charAt(i + 1), 36),
					Character.digit(s.charAt(i + 2), 36), Character.digit(s.charAt(i + 3), 36)));
		}
		return moves;
	}
}
