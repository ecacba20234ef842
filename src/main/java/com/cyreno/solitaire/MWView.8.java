package com.cyreno.solitaire;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import java.util.Stack;

/**
 * Main game view: deals, handles touch for dragging, tapping and double-tapping cards, shows
 * hints, and runs multiplayer match endings.
 */
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {

	public int mw, mh; // Screen dimensions
	public int dpi;

	private static int animationsAndSounds;
	private static float density;
	private ViewGroup main;
	private Context context;
	private Solitaire activity;
	public Statistics stats;
	public Resources resources;
	private boolean terminating;

	public boolean completing;

	private Card prevCard;
	private long prevDownTime;
	private CardGroup movingCardGroup = null;

	private Handler handler;
	private Runnable HintTimerTask;
	private Runnable HintTextTask;
	private boolean hintsActive;
	private boolean autoHintsActive;
	private Stack<HintMove> hintMoves;

	private int hintNum;
	private WinningAnimation winAnim;
	private SolutionPlayer solutionPlayer;

	private Score score;
	protected Deck deck;
	private boolean gameOver;

	private Stock stock;
	private Waste waste;
	private Foundation foundations[];
	private Tableau tableaus[];
	private boolean drawThree;
	private int moves;
	private boolean replay;
	private boolean tapMove;

	private long gameTimeStarted;

	private int moved;
	private int prevX;
	private int prevY;
	private int downX;
	private int downY;
	private boolean movedTooFar;
	private int offsetX;
	private int offsetY;
	private long lastTouchDownTime;
	private boolean dealing;

	private int tolerance;
	private int congratsTime;
	private boolean placedLeaderboard;
	private String winText;

	private TextView hintLabel;
	private CrossPromoTray crossPromoTray;
	private Toolbar toolbar;
	private ViewGroup toolbarLayout;

	private boolean multi;
	private boolean multiMatchStarted;
	private Intent multiAliasConfig;
	private MWProgressBar multiProgressBar;
	private MWEsServer electroServer;

	private boolean shownDailyNoMoreMovesPromptThisDeal;
	/**
	 * Returns true only when the prompt was shown. The flag is saved before the dialog appears, so
	 * the prompt is offered at most once. Any Throwable is swallowed and yields false.
	 */
	public boolean showDailyChallengeStuckPrompt()
	{
		try
		{
			// If we've never shown the no more moves dialog and when we're playing a daily
			if(deck.isPlayingDailyChallenge() && !DailyCalendar.shownStuckViewSolutionPrompt && !shownDailyNoMoreMovesPromptThisDeal)
			{
				// If the user's played this type 3 times and not won any
				DailyChallengeArchive.DayArchive da = DailyChallengeArchive.instance().getDayArchive(deck.getDailyChallengeDate());
				if(da != null && !da.won)
				{
					int gametype = getDailyArchiveGameType(deck.drawThree);
					// Example: two earlier plays of this type plus the current one gives 2 + 1 =
					// 3, which triggers the prompt.
					if(da.playedGameType[gametype] + 1 >= 3) // + 1 = this play
					{
						// update flag so they won't get this prompt. Only 1 chance
						DailyCalendar.shownStuckViewSolutionPrompt = true;
						DailyCalendar.saveSettings();

						Solitaire.logEvent("DailyStuckPrompt");

						Dialog dialog = new AlertDialog.Builder(Solitaire.appInstance).setTitle(R.string.app_name).setMessage(R.string.daily_stuck_prompt).
								setNegativeButton(R.string.menu_replay, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										replay = true;
										deal(false);
										Solitaire.logEvent("DailyStuckPrompt_Replay", true);
									}
								}).
								setPositiveButton(R.string.show_me_how, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										DailyCalendar.showViewSolutionGuide = true;
										if(Solitaire.appInstance != null)
											Solitaire.appInstance.daily();
										Solitaire.logEvent("DailyStuckPrompt_ShowHow", true);
									}
								}).create();
						Shared.showDialog(dialog);

						return true;
					}
				}
			}
		}
		catch(Throwable t)
		{

		}

		return false;
	}

	/**
	 * Unlocks only when stock, waste and every foundation are empty and all 52 cards lie face up
	 * in the tableaus. The first face-down card aborts the check.
	 */
	private void checkAllFaceUpAchievement() {
		if (Solitaire.playServices != null) {
			if (stock.size() == 0 && waste.size() == 0) {
				for (Foundation f : foundations) {
					if (f.size() != 0)
						return;
				}

				int nbrFaceUp = 0;
				for (Tableau t : tableaus) {
					for (Card c : t.cards) {
						if (c.getShowFront())
							nbrFaceUp++;
						else
							return; // still card face down
					}
				}

				if (nbrFaceUp == 52) {
					Solitaire.playServices.unlockAchievement(R.string.achievement_allhandsondeck);
				}
			}
		}
	}

	private void checkAllAcesAchievement() {
		// A stock of 24 on the first pass means no card has been drawn from it yet. Every
		// foundation must also hold at least one card.
		if (Score.getTimesThroughDeck() == 0 && stock.size() == 24
					&& Solitaire.playServices != null) {
			for (Foundation f : foundations) {
				if (f.size() == 0)
					return;
			}

			Solitaire.playServices.unlockAchievement(R.string.achievement_acesup);
		}
	}

	public void checkBetterSolution() {
		if (deck.playingAWinner && stats != null) {
			// Example: 40 moves with 3 undos counts as 40 - 6 = 34, which is compared against the
			// stored solution length.
			if (moves - stats.undos * 2 < deck.getSolutionLength()  // account for undo
					&& Solitaire.playServices != null) {
				Solitaire.playServices.unlockAchievement(R.string.achievement_prospector);
			}
		}
	}

	public boolean shouldShowCongrats() {
		return
				Solitaire.appInstance != null
						&& Solitaire.appInstance.congratsPopup != null
								&& !Solitaire.congratsOff
									&& dpi > 120;

	}

	public void showCongratsScreen() {
		if (Solitaire.appInstance != null) {
			if (shouldShowCongrats()) {
				int score2 = Score.stdScore;
				if (deck.playingAWinner) {
					int best_score = deck.getBestScore();
					int best_time = deck.getBestTime();
					int best_move = deck.getBestMoves();
					// For a known-winnable deal, the shown bests include this game when it beat
					// the stored values.
					if (congratsTime < best_time)
						best_time = congratsTime;
					if (moves < best_move)
						best_move = moves;

					Solitaire.appInstance.showCongrats(score2, best_score,
							congratsTime, best_time, moves, best_move, deck,
							winText, placedLeaderboard);
				} else {
					Solitaire.appInstance.showCongrats(score2, stats.getBestScore(), congratsTime,
							stats.getBestTime(), moves, stats.getBestMoves(), deck, winText, false);
				}

				// The finish message waits 2500 ms behind the congrats popup, but only 1000 ms
				// when there is no popup.
				showGameFinishedMessage(2500);
			} else {
				Solitaire.appInstance.onWinGameFlowFinished();
				Solitaire.logEvent("CongratsNotShown");

				toolbar.show(true);
				showGameFinishedMessage(1000);
			}
		}
	}

	public void flipStockCard() {
		if (drawThree)
			flip3();
		else
			flip1();
		// Emptying the stock ends a pass. The pass is scored and the stock shows a red X.
		if (stock.size() == 0) {
			score.thruDeck(drawThree ? 3 : 1);
			stock.needRedX();
		}
		incMoves();
	}

	public void flip3() {
		int nbr = stock.size();
		// Draw-three takes at most 3 cards, fewer when the stock is nearly empty.
		if (nbr > 3)
			nbr = 3;

		CardGroup cg = new CardGroup();
		for (int i = 0; i < nbr; i++) {
			Card c = stock.get(i);
			cg.add(c);
		}
		
		waste.add(cg, true);
		
		lastDrawTime = SystemClock.uptimeMillis();
	}

	private long lastDrawTime;

	public void flip1() {
		Card c = stock.get(0);
		stock.remove(c);
		waste.animateAdd(c, true);
		
		lastDrawTime = SystemClock.uptimeMillis();
	}

	public void recycleWasteCards() {
		waste.moveToStack(stock);
		score.thruDeckForScore(drawThree ? 3 : 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x, y, cnt, isStock;
		long eventTime;
		int eventAction;
		boolean wasStockHit;
		CardStack stack;
		View obj;
		Card c;
		boolean hintCancelled = false;

		if (Solitaire.appInstance != null)
			Solitaire.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();

		if (hintsActive) {
			stopHintsIfActive();

			if (handler != null)
				handler.removeCallbacks(HintTimerTask);
			for (HintMove hm : hintMoves) {
				hm.remove(main);
			}
			hintLabel.clearAnimation();
			hintLabel.setText("");

			hintMoves.clear();
			hintsActive = false;

			hintCancelled = true;
		}

		if (autoHintsActive) {
			stopHintsIfActive();

			hintMoves.clear();
			autoHintsActive = false;

			hintCancelled = true;
		}

		resetAutoHintTimer();

		if (crossPromoTray != null)
			crossPromoTray.hide();

		// Touches are consumed without effect during dealing, auto-complete, solution playback or
		// the congrats screen. Hints are already cleared and the auto-hint timer reset above.
		if (dealing || completing) {
			return true;
		}

		if (terminating)
			return true;

		if (solutionPlayer != null)
			return true;

		if (Solitaire.isCongratsShowing())
		// this can get called for double-tap followed by onClick
		{
			return true;
		}

		eventAction = event.getAction();
		x = (int) event.getX();
		y = (int) event.getY();

		// After game over, a tap on the stock offers a new deal. Any other tap toggles the toolbar
		// unless it lands on the visible toolbar.
		if (gameOver && eventAction == MotionEvent.ACTION_DOWN) {
			if (Solitaire.blocked) {
				if (winAnim != null && !winAnim.killingWinAnimation())
					killWinningAnimation();
			} else {
				if (stock.hit(x, y)) {
					askDealType();
				} else {
					if (toolbar != null) {
						if (!toolbar.visible || (int) event.getY() <= mh - toolbar.getToolbarHeight()) {
							toggleToolbarAndMultiScore();
						}
					}
				}
			}

			return true;
		}

		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			lastTouchDownTime = event.getEventTime();

			// Before a multiplayer match starts or after it ends, cards cannot be moved. Returning
			// false gives up the rest of this gesture. A touch that only cancelled a hint does not
			// toggle the toolbar.
			if (multi && (!multiMatchStarted || multiMatchEnded)) {
				if (hintCancelled) {
					return false;
				}
				
				toggleToolbarAndMultiScore();
								
				return false;
			}
			
			moved = 0;
			prevX = x;
			prevY = y;
			downX = x;
			downY = y;
			movedTooFar = false;

			cnt = main.getChildCount();
			movingCardGroup = null;

			wasStockHit = stock.hit(x, y);

			// Walks the children from the topmost down and stops before index 0, so child 0 is
			// never hit-tested. The first card hit ends the search.
			for (int i = cnt - 1; i >= 1; i--) {
				obj = main.getChildAt(i);

				if (obj != null && obj.getClass().equals(Card.class)) {
					c = (Card) obj;

					isStock = (c.getStack() != null && c.getStack().getClass()
							.equals(Stock.class)) ? 1 : 0;

					// if the stock card was also hit, then it's a stock
					// flip so ignore other card hits
					if (c.hit(x, y) && (!wasStockHit || isStock == 1)) {
						if (c.getStack() != null) {
							if (c.getShowFront() || isStock == 1) {

								movingCardGroup = c.getStack().getCardGroup(c);
								movingCardGroup.bringToFront();

								offsetX = x - c.getCardX();
								offsetY = y - c.getCardY();
							}
						}
						break;
					}
				}
			}
			
			// The game timer starts on the first grab or recycle, not on a plain tap elsewhere.
			boolean shouldResumeTimer = movingCardGroup != null;

			if (movingCardGroup == null) {
				if (stock.hit(x, y) && stock.size() == 0 && !Score.stockBlocked()
						&& waste.size() != 0) {
					recycleWasteCards();
					playStockFlipSound();
					
					shouldResumeTimer = true;
				}
				
				else if (toolbar.visible && y > mh - toolbar.getToolbarHeight()) {
					break;
				} else if (y > mh - (mh / 2) && ! hintCancelled) {
					toggleToolbarAndMultiScore();
				}
			}
			
			if (shouldResumeTimer && gameTimeStarted == 0 && !gameOver) {
				startTimer();
				resumeTimer(false);
			}
			
			break;

		case MotionEvent.ACTION_MOVE:
			moved++;
			moved += event.getHistorySize();

			// Counts events plus their batched history samples. Fewer than 6 in total is treated
			// as a tap that stays in place.
			if (moved < 6)
				break; // doesn't travel enough to consider it move

			// Ignores jitter smaller than a third of tolerance since the last handled position.
			if (Math.abs(prevX - x) < (tolerance / 3)
					&& Math.abs(prevY - y) < (tolerance / 3))
				break;

			if (!movedTooFar) {
				int absx = Math.abs(downX - x);
				int absy = Math.abs(downY - y);
				if (absx > tolerance || absy > tolerance) {
					movedTooFar = true;
				}
			}

			// Within tolerance, the gesture only becomes a drag after a 1000 ms hold. Zeroing
			// lastTouchDownTime makes every later check in this gesture pass.
			if (!movedTooFar) {
				eventTime = event.getEventTime() - lastTouchDownTime;
				if (eventTime < 1000)
					break;

				lastTouchDownTime = 0;
			}

			if (movingCardGroup != null) {
				if (movedTooFar) {
					for (Card mc : movingCardGroup.cards) {
						mc.cancelShake();
					}
				}

				stack = movingCardGroup.getStack();
				// Stock cards never follow the finger. A waste card drawn less than 500 ms ago
				// also stays put, so a quick flip and drag does not pull it away.
				if (!((stack != null && stack.getClass().equals(Stock.class))
						|| (stack != null
								&& stack.getClass().equals(Waste.class) && (event
								.getEventTime() - lastDrawTime < 500)))
						&& movingCardGroup.getFirst() != null
						&& movingCardGroup.getFirst().getShowFront()) {
					movingCardGroup.setLocation((int) event.getX() - offsetX,
							(int) event.getY() - offsetY);
				}
			}

			prevX = x;
			prevY = y;
			break;

		case MotionEvent.ACTION_UP:
			eventTime = event.getEventTime();

			if (movingCardGroup != null) {
				stack = movingCardGroup.getStack();
				if (stack != null && stack.getClass().equals(Stock.class)
						&& stack.size() > 0) {
					flipStockCard();
					playStockFlipSound();

					checkGameOver();

					break;
				}

				// could be stock card
				if (movingCardGroup.getFirst() != null
						&& movingCardGroup.getFirst().getShowFront()) {
					if (dropCardGroup(movingCardGroup)) {
						incMoves();
						
						playDropCardSound();

						checkGameOver();

						break;
					}

					// try double-tap to auto foundation
					if (eventTime - prevDownTime < 750
							&& prevCard == movingCardGroup.getFirst()
							&& moveToFoundation(movingCardGroup)) {
						incMoves();

						playTapMoveSound();

						checkGameOver();

						break;
					}

					// A tap move needs more than 250 ms since the previous release, so the first
					// tap of a double-tap is not handled as a tap move.
					if (tapMove && ! movedTooFar
							&& (! movingCardGroup.getFirst().animating
									|| (stack != null && stack.getClass().equals(Waste.class)))
							&& eventTime - prevDownTime > 250) {
						// Foundations are tried before tableaus, so a card that fits both goes up.
						for (int i = 0; i < 4; i++) {
							if (foundations[i].add(movingCardGroup, true)) {
								// In landscape the last foundation can overlap the visible
								// toolbar, so the toolbar is raised again.
								if (i == 3 && mw > mh && toolbar.visible) {
									toolbarLayout.bringToFront();
								}
								
								movingCardGroup = null;

								incMoves();

								playTapMoveSound();

								checkGameOver();

								return true;
							}
						}
						
						for (int i = 0; i < 7 && i < tableaus.length; i++) {
							if (tableaus[i].add(movingCardGroup, true)) {
								movingCardGroup = null;
								
								incMoves();

								playTapMoveSound();

								checkGameOver();

								return true;
							}
						}
						
						MWViewPropertyAnimatorManager.getSharedInstance();
						// No legal target: the group shakes and the error sound plays once, for
						// the first card. If every card is already shaking, the shake is not
						// restarted.
						if (animationsAndSounds == 1 && movingCardGroup.size() > 0 && !movedTooFar) {
							movingCardGroup.getStack().repaint();
							
							boolean allShaking = true;
							for (Card c2 : movingCardGroup.cards) {
								if (!c2.shaking) {
									allShaking = false;
								}
							}
							if (allShaking) {
								// already shaking so just proceed
							} else {
								for (Card c2 : movingCardGroup.cards) {
									c2.cancelShake();
									c2.shake();

									// Play error sound for first card
									if (c2 == movingCardGroup.getFirst()) {
										playShakeSound();
									}
								}
							}
							
							movingCardGroup = null;
							
							toolbarLayout.bringToFront();
							
							return true;
						}
					}

					// handles all non-moved modes
					movingCardGroup.animateToDest();
				}

				// prevDownTime holds the time of this release, which the next release compares for
				// double-tap and tap-move timing.
				if (movingCardGroup.size() == 1)
					prevCard = movingCardGroup.getFirst();
				else
					prevCard = null;
				prevDownTime = eventTime;
			}

			movingCardGroup = null;
			break;

		case MotionEvent.ACTION_CANCEL:
			if (movingCardGroup != null) {
				stack = movingCardGroup.getStack();
				if (stack != null)
					stack.repaint();
			}

			movingCardGroup = null;

			break;
		}

		return true;
	}

	public void stopHintsIfActive() {
		if (hintsActive) {
			// Guards against a hintNum past the list, since the list may have shrunk.
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}

			hintsActive = false;
			if (hintLabel != null)
				hintLabel.setText("");

			// Removing callbacks throws when handler is null. That case is ignored here.
			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception ex) {
				// do nothing
			}

			for (int i = 0; i < hintMoves.size(); i++) {
				hintMoves.get(i).remove(main);
				for (int j = 0; j < hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}

				hintMoves.get(i).setAnimationListener(null);
			}

			hintMoves.clear();

			if (toolbarLayout != null && toolbarLayout.getVisibility() == View.VISIBLE)
				toolbarLayout.bringToFront();
		}

		if (autoHintsActive) {

			for (HintMove hm : hintMoves) {
				hm.remove(main);
			}
			hintMoves.clear();
			autoHintsActive = false;
		}
	}

	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 10101 && resultCode == Activity.RESULT_OK) {
			multiAliasConfig = null;

			// Multiplayer starts 100 ms later, and not at all if the view is terminating by then.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (! terminating)
						beginMultiplayer();
				}
			}, 100);
			
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	private void toggleToolbarAndMultiScore() {
		layoutMultiScore();
		toolbar.toggle();
		toggleMultiScore();
	}
	
	private void layoutAndToggleMultiScore() {
		layoutMultiScore();
		toggleMultiScore();
	}
		
	private void toggleMultiScore() {
		// A bar already moving is left alone. Its direction follows toolbar visibility, with a
		// step of 4 dp scaled by density.
		if (multiProgressBar != null && ! multiProgressBar.isInMotion()) {
			multiProgressBar.bringToFront();
			
			if (toolbar.visible) {
				multiProgressBar.animateToDest(getMultiScoreLowPosition(), getMultiScoreHighPosition(), 
						(int)(-4.0f * density));
			} else {
				multiProgressBar.animateToDest(getMultiScoreHighPosition(), getMultiScoreLowPosition(),
						(int)(4.0f * density));				
			}
		}
	}
	
	private boolean multiMatchEnded;
	private void multiEndMatch() {
		multiMatchEnded = true;
		stopTimer();
		
		// runOnUiThread lets this be called from a non-UI thread.
		Solitaire.appInstance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				removeAutoComplete();
			}
		});
		
		Solitaire.updateLastGamePlayedInfo(Score.score, true);
		sendMultiStats();
	}
	
	
	private boolean multiShowedNotifyEnd;
	/**
	 * Unlike multiEndNotify, this path shows its dialog on every call. It also ends the match and
	 * the multiplayer session.
	 */
	private void multiEndNotifyUpdate(int msgStringId) {
		multiEndNotifyUpdate(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
	}
	
	private void multiEndNotifyUpdate(String msg) {
		multiShowedNotifyEnd = true;
		multiEndMatch();
		
		final String message = msg;		
		Solitaire.appInstance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(Solitaire.appInstance)
				.setMessage(message)
				.setTitle(R.string.app_name)
				.setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String url = (Solitaire.STORE == 1)
				                ? "http://www.amazon.com/gp/mas/dl/android?p=" : "market://details?id=";
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url + context.getPackageName())));
						}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.create();
				alert.setCanceledOnTouchOutside(false);
				Shared.showDialog(alert);
			}
		});
				
		endMultiplayer(false);
		multiDismissAlerts();
	}
	
	private void multiEndNotify(int msgStringId) {
		multiEndNotify(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
	}
	
	private void multiEndNotify(String msg) {
		// Only the first end notice shows a dialog and ends the match. The session is ended and
		// alerts dismissed on every call.
		if (! multiShowedNotifyEnd) {
			multiShowedNotifyEnd = true;
			multiEndMatch();
			
			final String message = msg;		
			Solitaire.appInstance.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog alert = new AlertDialog.Builder(Solitaire.appInstance)
					.setMessage(message)
					.setTitle(R.string.app_name)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							endMultiplayer(true);
						}
					})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							endMultiplayer(true);
						}
					})
					.create();
					alert.setCanceledOnTouchOutside(false);	
					Shared.showDialog(alert);
				}
			});
		}
		
		endMultiplayer(false);
		multiDismissAlerts();
	}
	
}
