package com.cyreno.solitaire;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.Shared;
import java.util.Stack;

public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {
	private static int			LABEL_OVERFLOW_LIMIT	= 99999;
	private static String 		LABEL_OVERFLOW_TEXT     = "-----";
	public static boolean 		sounds;
	private Solitaire			activity;
	private MWEsServer			electroServer;
	private Handler				handler;
	private Handler				resumeTimerHandler;
	private Toolbar				toolbar;
	private ViewGroup			toolbarLayout;
	public Resources			resources;
	public boolean				completing 				= false;
	private boolean				gameOver;
	private boolean				timerStarted;
	private boolean				timerPaused;
	private boolean				terminating 			= false;
	private boolean				skipFirstAd 			= false;
	private boolean             multi 					= false;
	private boolean             multiConnected 			= false;
	private boolean				multiMatchStarted 		= false;
	private boolean				multiMatchEnded 		= false;
	private boolean				multiWantRematch 		= false;
	private boolean				multiDealtHand			= false;
	private boolean				multiDealtFirstHand		= false;
	private boolean				multiFinishedDealingHand= false;
	private long				gameTimeStarted;
	private long				gameTimeElapsed;
	private int					multiLastSentScore;
	private boolean				dealing;
	public Statistics			stats;

	protected Deck				deck;
	private Stock				stock;
	private Waste				waste;

	private Tableau[]			tableaus;
	private Foundation[]		foundations;

	private CardGroup			movingCardGroup = null;

	private Handler				cleanupHandler;

	private boolean				autoCompleteAsked;
	private AlertDialog			askAutoCompleteAlert;
	private boolean				drawThree;
	private int					moves;
	private boolean				timeMoves;
	private boolean				seenValidMove		= false;
	private boolean				cycledThroughEntireStock	= false;

	private Score				score;

	private Stack<HintMove>		hintMoves;
	
	private String				alias;
	private String				uuid;
	private String				moveString;
	private String				timeString;
	private TextView			movesLabel;
	private TextView			timeLabel;
	private MWProgressBar 		multiProgressBar;
	private ProgressDialog 		multiConnectProgress;

	private void checkMultiWin(EsObject o) {
		String alertMsg;
		int theirTime = o.getInteger("T");
		int theirMoves = o.getInteger("M");
		int theirHints = o.getInteger("H");
		int theirUndos = o.getInteger("U");
		EsObject oReply = new EsObject();

		/* Two cases when I defeat them, otherwise I lost
        1) I finished in less time
        2) I finished in the same time with fewer moves
        */
		if ((gameOver && Score.endTime < theirTime) || (gameOver && Score.endTime == theirTime && moves < theirMoves)) {
			// I win
			oReply.setInteger("t", 13);
			oReply.setInteger("M", moves);
			oReply.setInteger("T", Score.endTime);
			oReply.setInteger("U", stats.undos);
			oReply.setInteger("H", stats.hints);
			alertMsg = String.format(resources.getString(R.string.multi_win_confirmed), electroServer.getTheirName());
			stats.multiEndMatch(Statistics.MultiEndState.WON_CONFIRMED);
		}
		else if (gameOver && Score.endTime == theirTime && moves == theirMoves) {
			// We tied!
			oReply.setInteger("t", 7);
			alertMsg = String.format(resources.getString(R.string.multi_you_tied), electroServer.getTheirName());
			stats.multiEndMatch(Statistics.MultiEndState.TIED);
		}
		else {
			// I lost
			oReply.setInteger("t", 6);
			// theirTime is split as minutes and seconds, e.g. 125 shows as 2 and 05.
			alertMsg = String.format(resources.getString(R.string.multi_you_lost_detailed), electroServer.getTheirName(), theirMoves, theirTime/60, theirTime%60, theirHints, theirUndos);
			stats.multiEndMatch(Statistics.MultiEndState.LOST);
		}
		// The score goes out with every reply type (13 win, 7 tie, 6 loss).
		oReply.setInteger("S", Score.stdScore);
		electroServer.sendData(oReply);
		multiUpdateScoreLabel(o);
		multiAskUserRematch(alertMsg);
	}

	private void multiDeal() {
		multiDealtHand = true;
		multiDealtFirstHand = true;
		// The connect progress is dismissed before the UI work is queued on the UI thread.
		multiConnectProgress.dismiss();
		
		Solitaire.appInstance.runOnUiThread(new Runnable() {
		    public void run() {
				updateScoreLabel();
				layoutMultiScore();
				multiProgressBar.setVisibility(VISIBLE);
				deal(true);
				try {
				    Toast.makeText(Solitaire.appInstance.getApplicationContext(), 
						String.format(getResources().getString(R.string.multi_your_opponent_is), electroServer.getTheirName()),
						Toast.LENGTH_SHORT).show();
				}
				catch (Throwable e) {
				    // catch all problems displaying toast
				}
		    }
		});
	}
	
	public void endMultiplayer(boolean displayAd) {
		multi = false;
		gameOver = true;
		stopTimer();
		removeCallbacks(RematchTimerTask);
		multiResetMatch();
		multiResetRematch();
		completing = false;
		dealing = false;
		if (electroServer != null) {
			electroServer.close();
			// The listener is removed after closing the connection.
			electroServer.removeListener(this);
		}
		multiConnected = false;
		multiMatchStarted = false;
		multiWantRematch = false;
		gameTimeElapsed = 0;
		gameTimeStarted = 0;
		moves = 0;
		gameTimeStarted = 0;
		score.newGame(false, true);
		Solitaire.appInstance.runOnUiThread(new Runnable() {
		    public void run() {
			    if (!terminating) {
					updateTimeLabel();
					updateScoreLabel();
					// multi is read when the runnable runs, not when it was posted.
					if (multi) {
						movesLabel.setText("");
					}
					else if (moves > LABEL_OVERFLOW_LIMIT) {
						movesLabel.setText(moveString + ' ' + LABEL_OVERFLOW_TEXT);
					}
					else {
						movesLabel.setText(moveString + ' ' + moves);
					}
					setMsg("");
					if (multiProgressBar != null) {
						multiProgressBar.setVisibility(GONE);
					}
					// Cards are kept while a dealt hand has not finished dealing.
					if (!multiDealtHand || multiFinishedDealingHand) {
						clearCards();
					}
					toolbar.show(false);
				}
		    }
		});
	    if (displayAd) {
    	    // The ad is skipped once when skipFirstAd is set, and the flag is always cleared.
    	    if (!skipFirstAd) {
          		activity.displayAd();
    	    }
    		skipFirstAd = false;
	    }
	}
	
	public boolean isMultiplayer() {
		return multi;
	}
	
	public boolean multiHasDealtFirstHand() {
		return multiDealtFirstHand;
	}

	private void sendMulti(int msgType) {
		sendMulti(msgType, null);
	}
	
	private void sendMulti(int msgType, EsObject o) {
		if (o == null) {
			o = new EsObject();
		}
		o.setInteger("t", msgType);
		electroServer.sendData(o);
	}

	private void sendMultiGame() {
		EsObject o = new EsObject();
		o.setBoolean("D3", drawThree);
		int gidNumeric = 0;
		try {
			// A non-numeric gid is sent as 0.
			gidNumeric = Integer.parseInt(deck.getGid());
		} catch (Exception e) {}
		o.setInteger("GI", gidNumeric);
		o.setByteArray("D", deck.encodeDeckCompact());
		sendMulti(2, o);
	}
	
	private void sendMultiWin() {
		EsObject o = new EsObject();
		o.setInteger("M", moves);
		o.setInteger("T", Score.endTime);
		o.setInteger("U", stats.undos);
		o.setInteger("H", stats.hints);
		o.setInteger("S", Score.stdScore);
		sendMulti(5, o);
	}
	
	private void sendMultiTimesUp() {
		EsObject o = new EsObject();
		o.setInteger("S", Score.stdScore);
		sendMulti(8, o);
	}

	private void sendMultiStats() {
		if (multiLastSentScore == Score.score) {
		}
		EsObject o = new EsObject();
		o.setInteger("M", moves);
		// Cards not yet on a foundation, e.g. 10 on foundations leaves 42.
		int cardsLeft = 52;
		for (Foundation f : foundations) {
			cardsLeft -= f.size();
		}
		o.setInteger("C", cardsLeft);
		o.setInteger("S", Score.stdScore);
		sendMulti(3, o);
		multiLastSentScore = Score.stdScore;
	}
	
	private void updateTimeLabel() {
		if (playingSolution()) {
			return;
		}

		int tot;
		if (multi) {
			// Multiplayer counts down from 300000 ms (five minutes). tot becomes whole seconds
			// left, clamped at 0 so an overrun never shows a negative time.
			tot = (int)(300000L - (SystemClock.uptimeMillis() - gameTimeStarted));
			tot = Math.max(0, tot / 1000);
			if (multiProgressBar.isHardwareAccelerated()) {
				// Progress is elapsed time rounded to whole seconds, e.g. 42 s left gives 258000.
				// It is only updated on a hardware-accelerated bar.
				multiProgressBar.setProgress(300000 - tot * 1000);
			}
			if (!gameOver && tot == 0) {
				// multi game over, time's up
				boolean matchHasAlreadyEnded = multiMatchEnded;
				multiEndMatch();
				sendMultiTimesUp();		// send a message to our opponent that the match has ended

		   		// if the match hasn't already ended, let the user make a decision about a rematch
				if (!matchHasAlreadyEnded) {
					multiAskUserRematch(getMultiTimesUpString());
				}
			}
		}
		else {
			if (!timeMoves) {
				return;
			}
			tot = getGameTime();
		}

		int min = tot / 60;
		int hrs = min / 60;
		min %= 60;
		int sec = tot % 60;

		try {
			// 35999 s is 9:59:59; from 36000 s on the label shows dashes.
			if (tot > 35999) {
				timeLabel.setText(timeString + ' ' + '-' + ':' + "--" + ':' + "--");
			}
			else if (hrs > 0) {
				// e.g. 3725 s shows as 1:02:05.
				timeLabel.setText(timeString + ' ' + hrs + ':' + String.format("%02d", min) + ':' + String.format("%02d", sec));
			}
			else {
				timeLabel.setText(timeString + ' ' + min + ':' + String.format("%02d", sec));
			}
		}
		catch (Throwable e) {
			// Catch problem setting the text
		}
	}

	public void startTimer() {
		// A live handler with the game running is reused; otherwise a new handler is made and
		// posted, also after game over. A call while already running with a live handler does
		// nothing.
		if (handler == null || gameOver || !timerStarted) {
			if (!gameOver) {
				if (handler != null) {
					handler.post(TimerTask);
					timerStarted = true;
					return;
				}
			}
			handler = new Handler();
			handler.post(TimerTask);
			timerStarted = true;
		}
	}

	public void stopTimer() {
		if (handler != null) {
			try {
				handler.removeCallbacks(TimerTask);
			}
			catch (Throwable e) {
				// may be an issue clearing the callbacks
			}
			// Cleared so the next startTimer builds a fresh handler.
			handler = null;
		}
		if (resumeTimerHandler != null) {
			// Drops any delayed resume so it cannot restart the clock after a stop.
			resumeTimerHandler.removeCallbacksAndMessages(null);
		}
		timerStarted = false;
	}

	public void pauseTimer() {
		// The multiplayer clock never pauses.
		if (!multi) {
			if (resumeTimerHandler == null) {
				resumeTimerHandler = new Handler();
			}
			// A queued resume is dropped first so it cannot restart the clock right after this
			// pause.
			resumeTimerHandler.removeCallbacksAndMessages(null);
			if (timerStarted && gameTimeStarted > 0) {
				// The running span is folded into gameTimeElapsed; gameTimeStarted 0 marks the
				// clock as paused.
				gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
				gameTimeStarted = 0;
				timerPaused = true;
			}
		}
	}

	public void resumeTimer() {
		resumeTimer(true);
	}

	public void resumeTimer(boolean delay) {
		int i1 = 0;
		if (delay) {
			// wait a few seconds before the clock resumes
			i1 = 3000;
		}
		if (resumeTimerHandler == null) {
			resumeTimerHandler = new Handler();
		}
		// Only the latest resume request stays pending.
		resumeTimerHandler.removeCallbacksAndMessages(null);
		resumeTimerHandler.postDelayed(
				new Runnable() {
					public void run() {
						// Restarts only if the timer is still started and still paused, so a
						// repeated resume or one after a stop changes nothing.
						if (timerStarted && gameTimeStarted == 0) {
							gameTimeStarted = SystemClock.uptimeMillis();
							timerPaused = false;
							updateTimeLabel();
						}
					}
				}, i1);
	}

	private Runnable TimerTask;

	private Runnable RematchTimerTask;

	private Runnable	cleanupTask;

	private boolean	cleanupTryMoveToFoundation(Card c) {
		if (c != null) {
			// Foundations are tried in order and the first that accepts takes the card, counting
			// as one move. Null returns false.
			for(int j = 0; j < 4; j++) {
				if (foundations[j].add(new CardGroup(c), true)) {
					incMoves();
					return true;
				}
			}
		}
		return false;
	}

	private Runnable cleanupSoundTask;

	public void autoComplete(boolean yes) {
		// Ignored while completion runs, so a second answer cannot start the cleanup tasks twice.
		if (!completing) {
			// players wants to autocomplete game
			if (yes) {
				movingCardGroup = null;
				stopHintsIfActive();
				toolbar.removeAutoComplete();
				completing = true;
				cleanupHandler = new Handler();
				cleanupHandler.post(cleanupTask);
				cleanupHandler.post(cleanupSoundTask);
			}
			else {
				toolbar.showCompleteButton();
			}
			// Accepting resumes at once; declining or cancelling resumes after the 3000 ms delay.
			resumeTimer(!yes);
		}
	}

	private void askAutoComplete() {
		if (!terminating && Solitaire.appInstance != null && !autoCompleteAsked) {
			// Set before showing, so the question is asked at most once until the flag is reset.
			autoCompleteAsked = true;
			toolbar.removeUndo();
			askAutoCompleteAlert = new AlertDialog.Builder(Solitaire.appInstance)
					.setMessage(resources.getString(R.string.auto_complete))
					.setTitle(resources.getString(R.string.app_name))
					.setCancelable(true)
					.setPositiveButton(R.string.yes, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								autoComplete(true);
							}
						})
					.setNegativeButton(R.string.no, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								autoComplete(false);
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								autoComplete(false);
							}
						})
					.create();
			askAutoCompleteAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					// Paused while the question is on screen; every way of closing it goes through
					// autoComplete, which resumes.
					pauseTimer();
					
				}
			});
			try {
				Shared.showDialog(askAutoCompleteAlert);
			}
			catch (Throwable t) {
				// A dialog that cannot be shown counts as a "no".
				autoComplete(false);
				return;
			}
			// Buttons exist only once the dialog is shown. No neutral button is set, so that
			// lookup can return null.
			if (!sounds) {
				Button b = askAutoCompleteAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				if (b != null) {
					b.setSoundEffectsEnabled(false);
				}
				b = askAutoCompleteAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (b != null) {
					b.setSoundEffectsEnabled(false);
				}
				b = askAutoCompleteAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (b != null) {
					b.setSoundEffectsEnabled(false);
				}
			}
		}
	}

	public void aliasChanged() {
		alias = Solitaire.settings.getString("Alias", null);
		if (alias == null) {
			// "." stands in for a missing alias.
			alias = ".";
		}
		uuid = Solitaire.settings.getString("Alias_UUID", null);
		if (uuid == null) {
			// Without an alias UUID, the general UUID is used.
			uuid = Solitaire.settings.getString("UUID", null);
		}

		if (Solitaire.appInstance != null) {
			Solitaire.appInstance.winGameAliasChanged();
		}
	}
	
	public void bringToolbarToFront() {
		if (toolbar.visible) {
			toolbarLayout.bringToFront();
		}
	}

	/**
	 * Per tableau: botCard is the rank of the last card, topCard the highest rank of the movable
	 * run ending there, movCount that run's length. Empty piles use -1 so no rank test matches.
	 */
	public void findAllMoves(boolean onlyCheckForAnyValidMoves) {
		int[] topCard = new int[7];
		int[] botCard = new int[7];
		int[] movCount = new int[7];
		int[] botSuit = new int[7];
		int[] topSuit = new int[7];
		boolean[] botCardCanGotoFoundation = new boolean[7];
		int tablIdx, suitTmpA, rankTmpA, suitTmpB, rankTmpB, i, j, k;
		int EmptyTableausNeeded = 4;

		for (tablIdx = 0; tablIdx < 7; tablIdx++) {
			// find bottom card, and move count
			if (tableaus[tablIdx] != null &&
					tableaus[tablIdx].size() >= 1) {
				suitTmpA = tableaus[tablIdx].getLastCard().getSuit();
				rankTmpA = tableaus[tablIdx].getLastCard().getRank();

				botCard[tablIdx] = rankTmpA;
				botSuit[tablIdx] = suitTmpA;
				topCard[tablIdx] = tableaus[tablIdx].cards.get(0).getRank();
				topSuit[tablIdx] = tableaus[tablIdx].cards.get(0).getSuit();

				movCount[tablIdx] = 1;
				// The run grows while cards alternate colour (suit parity), rise by one and face
				// up, e.g. a face-down card, then 9 red, 8 black, 7 red gives botCard 7, topCard
				// 9, movCount 3. With no break, topCard keeps the first card's rank.
				for (j = tableaus[tablIdx].size() - 2; j >= 0; j--) {
					suitTmpB = tableaus[tablIdx].get(j).getSuit();
					rankTmpB = tableaus[tablIdx].get(j).getRank();
					// check if valid descending order
					if (suitTmpB % 2 == suitTmpA % 2 ||
							rankTmpB != rankTmpA + 1 ||
							!tableaus[tablIdx].get(j).getShowFront()) {
						topCard[tablIdx] = rankTmpA;
						topSuit[tablIdx] = suitTmpA;
						break;
					}
					suitTmpA = suitTmpB;
					rankTmpA = rankTmpB;
					movCount[tablIdx]++;
				}
				// Empty piles and piles headed by a king run lower the empty-pile need, clamped at
				// 0; whole piles may move only while it stays above 0.
				if (topCard[tablIdx] == 13 && tableaus[tablIdx].cards.get(0).getRank() == 13) {
					EmptyTableausNeeded--;
					if (EmptyTableausNeeded < 0) {
						EmptyTableausNeeded = 0;
					}
				}
			}
			else {
				topCard[tablIdx] = -1;
				botCard[tablIdx] = -1; // mark as empty
				movCount[tablIdx] = 0;
				botSuit[tablIdx] = -1;
				topSuit[tablIdx] = -1;
				EmptyTableausNeeded--;
				if (EmptyTableausNeeded < 0) {
					EmptyTableausNeeded = 0;
				}
			}
		}

		// ******************************************
		// check for moves from tableaus to foundations
		for (tablIdx = 0; tablIdx < 7; tablIdx++) {
			if (topCard[tablIdx] >= 0) {
				// One foundation hint per pile. The flag feeds the "don't move a 2" rule and the
				// buried-card search.
				for (j = 0; j < 4; j++) {
					if (foundations[j].size() == 0 && tableaus[tablIdx].getLastCard().getRank() == 1) {
						addHintMove(1, tableaus[tablIdx], foundations[j], onlyCheckForAnyValidMoves);
						botCardCanGotoFoundation[tablIdx] = true;
						break;
					}
					else if (foundations[j].size() != 0 &&
							foundations[j].getLastCard().getSuit() == botSuit[tablIdx] &&
							foundations[j].getLastCard().getRank() == botCard[tablIdx] -1) {
						addHintMove(1, tableaus[tablIdx], foundations[j], onlyCheckForAnyValidMoves);
						botCardCanGotoFoundation[tablIdx] = true;
						break;
					}
				}
			}
		}

		// ******************************************
		// check for moves from tableaus to tableaus
		for (tablIdx = 0; tablIdx < 7; tablIdx++) {
			if (topCard[tablIdx] >= 0) {
				for (j = 0; j < 7; j++) {
					// move a king sequence to an empty pile, unless the
					// sequence already is the whole pile
					if (tableaus[j].size() == 0 && topCard[tablIdx] == 13 && movCount[tablIdx] != tableaus[tablIdx].size()) {
						addHintMove(movCount[tablIdx], tableaus[tablIdx], tableaus[j], onlyCheckForAnyValidMoves);
						break;
					}
					else if (botCard[j] >= 0 && // can't move to empty piles or itself
							tablIdx != j && // can't move onto it's self
							botCard[j] == topCard[tablIdx] + 1 && // is last card at right rank
							topSuit[tablIdx] % 2 != botSuit[j] % 2 && // is last card right color
							!(movCount[tablIdx] == 1 && topCard[tablIdx] == 1) && // don't move single aces
							(movCount[tablIdx] != tableaus[tablIdx].size() || EmptyTableausNeeded > 0) && // full stacks only while an empty pile is still needed
							!(movCount[tablIdx] <= 1 && botCard[tablIdx] == 2 && botCardCanGotoFoundation[tablIdx])) { // don't move 2 to tableau when can move 1 to foundation
						addHintMove(movCount[tablIdx], tableaus[tablIdx], tableaus[j], onlyCheckForAnyValidMoves);
					}
				}
			}
		}

		// ******************************************
		// check for moves from waste to tableau or foundation
		if (waste.size() != 0) {
			Card c = waste.cards.get(waste.size() -1);
			for (i = 0; i < 4; i++) {
				if (foundations[i].size() == 0 && c.getRank() == 1) {
					addHintMove(1, waste, foundations[i], onlyCheckForAnyValidMoves);
					break;
				}
				else if (foundations[i].size() != 0 &&
						foundations[i].getLastCard().getSuit() == c.getSuit() &&
						foundations[i].getLastCard().getRank() == c.getRank() -1) {
					addHintMove(1, waste, foundations[i], onlyCheckForAnyValidMoves);
					break;
				}
			}

			// An ace from the waste is never suggested onto a tableau.
			if (c.getRank() >= 2) {
				for (i = 0; i < 7; i++) {
					if (tableaus[i].size() == 0 && c.getRank() == 13) {
						addHintMove(1, waste, tableaus[i], onlyCheckForAnyValidMoves);
						break;
					}
					else if (tableaus[i].size() != 0 && (c.getRank() == botCard[i] -1) &&
							(c.getSuit() % 2 != botSuit[i] % 2)) {
						addHintMove(1, waste, tableaus[i], onlyCheckForAnyValidMoves);
						break;
					}
				}
			}
		}

		// ******************************************
		// check for moves from foundations to tableaus

		// move foundation cards to tableaus if opportunity present
		foundations_loop: // label for continue
				for (i = 0; i < 4; i++) {
					if (foundations[i].size() != 0) {
						// we have an existing card
						Card c = foundations[i].cards.get(foundations[i].size()-1);
						// we don't want to move pure A or 2 from foundation to tableau ever!
						if (c.getRank() == 1 || c.getRank() == 2) {
							continue foundations_loop; // next foundation
						}
						// see if a tableau ends in the next rank of the opposite color
						for (j = 0; j < 7; j++) {
							if (tableaus[j].size() != 0 &&
									botCard[j] == (c.getRank() + 1) &&
									(botSuit[j] % 2) != (c.getSuit() % 2)) {
								// someplace for this foundation card to go
								// is there a tableau sequence that could then be placed on it?
								// the waste card could also be placed on it
								boolean foundMove = false;
								// A foundation card comes down only if a tableau run, or the waste
								// card, could then go on it.
								for (k = 0; k < 7; k++) {
									if (topCard[k] == (c.getRank() - 1) &&
											(topSuit[k] % 2) != (c.getSuit() % 2) &&
											(movCount[k] != tableaus[k].size() || EmptyTableausNeeded > 0)) {
										foundMove = true;
									}
								}
								if (foundMove ||
										(waste.size() != 0 &&
										((Card) waste.getCards().get(waste.size() - 1)).getRank() == (c.getRank() - 1) &&
										((Card) waste.getCards().get(waste.size() - 1)).getSuit() % 2 != (c.getSuit() % 2) &&
										(drawThree || c.getRank() != 3))) {
									addHintMove(1, foundations[i], tableaus[j], onlyCheckForAnyValidMoves);
									continue foundations_loop; // next foundation
								}
							}
						}
					}
				}

		// ******************************************
		// look for a face up card inside a movable sequence that could go to a
		// foundation once the cards below it are moved to another tableau
		for(tablIdx = 0; tablIdx < 7; tablIdx++) {
			if ( topCard[tablIdx] >= 0 &&
					movCount[tablIdx] >= 2) {
				// Walks up the face-up run from the second-to-last card and stops at the first
				// face-down card.
				for (i = tableaus[tablIdx].size()-2; i >= 0; i--) {
					Card c = tableaus[tablIdx].get(i);
					if (!c.getShowFront()) {
						break;
					}
					// skip the card right above the bottom card if the bottom card can already go to a foundation
					if (tableaus[tablIdx].size() - 2 == i && botCardCanGotoFoundation[tablIdx]) {
						continue;
					}
					// is there a foundation we could goto?
					boolean canMoveToFoundation = false;

					for(j = 0; j < 4; j++) {
						if (foundations[j].size() != 0 &&
								foundations[j].getLastCard().getSuit() == c.getSuit() &&
								foundations[j].getLastCard().getRank() == c.getRank() -1) {
							canMoveToFoundation = true;
							break;
						}
					}
					// if we cannot move to foundation, then don't bother
					if (!canMoveToFoundation) {
						continue;
					}
					// the cards from i+1 down have to move to another tableau first
					Card cardBelow = tableaus[tablIdx].get(i+1);
					for (j = 0; j < 7; j++) {
						if (botCard[j] >= 0 &&
								tablIdx != j && // can't move onto it's self
								botCard[j] == cardBelow.getRank() + 1 && // is last card at right rank
								cardBelow.getSuit() % 2 != botSuit[j] % 2) { // is last card right color
							// Moves the cards below i, e.g. size 6 and i 3 moves 2 cards.
							addHintMove((tableaus[tablIdx].size() - i - 1), tableaus[tablIdx], tableaus[j], onlyCheckForAnyValidMoves);
							break;
						}
					}
				}
			}
		}

		// ***********************************
		// the last resort, draw from the stock or recycle the waste
		if(!onlyCheckForAnyValidMoves &&
				hintMoves.isEmpty() &&
				(seenValidMove || !cycledThroughEntireStock)) {
			if (stock.size() >= 1) {
				addHintMove(1, stock, waste, false);
			}
			else if (!Score.stockBlocked() && (waste.size() > 3 || !drawThree && waste.size() > 1)) {
				addHintMove(0, waste, stock, false);
			}
		}
	}
}
