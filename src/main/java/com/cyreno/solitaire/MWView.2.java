package com.cyreno.solitaire;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import java.util.Random;
import java.util.Stack;

@SuppressWarnings("deprecation")
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener
	{
	private ViewGroup main;
	public Resources resources;
	private int tolerance;
	private static float density;

	private Random vegasRand;

	private TextView timeLabel;
	private Waste waste;
	private Foundation[] foundations;
	private Tableau[] tableaus;
	private Stock stock;

    private CardGroup movingCardGroup = null;

	private int hintNum;
	private Stack<HintMove> hintMoves;

	private Stack<Move> undos;

    private boolean timerStarted;
	private boolean timerPaused;
	private boolean timeMoves;
	private long gameTimeStarted, gameTimeElapsed;

	private boolean gameOver;
	private boolean hintsActive;

	private boolean multi;

    private Handler handler;
    private Handler handler2;
	private Handler handlerMultiConnect;
	private Handler cleanupHandler;

    private Handler autoHintsHandler;
    public boolean completing;
	private boolean useAutoHints;
	private boolean autoHintsActive;

	private boolean multiConnectFailed;
	private boolean multiFoundOpponent;
	private boolean multiDealtHand;
	private boolean multiMatchEnded;
	private boolean multiAskedUserRematch;
	private boolean multiWantRematch;

	private volatile long multiStatsLastTimeReceived;

	private long multiConnectTimeStarted;
	private ProgressDialog multiConnectProgress;
	private AlertDialog multiAskRematchAlert;

	private Toolbar toolbar;
	private ViewGroup toolbarLayout;

	private boolean autoCompleteAsked;
	private boolean terminating;
	public static boolean sounds;
	public static boolean useNewSounds;
	private int undoSound;
    private int NUM_SCORE_SOUNDS = 10;
    private int scoreSounds[] = new int[NUM_SCORE_SOUNDS];
    private int victorySound;
    public static int celebrationIntensityLevel;

	public boolean soundsLoaded = false;
	private boolean newSoundsLoaded = false;
	private boolean loadingSounds = false;

	private final int NUM_STOCK_FLIP_SOUNDS = 2;
	private int stockFlipSounds[] = new int[NUM_STOCK_FLIP_SOUNDS];

	private boolean avoidLoadingCustomBackground = false;

	private boolean dealing;
	private int congratsTime = 0;

	private WinningAnimation winAnim;

	private int winningDeals;
	private int winningReplayedWins;
	private int winningWins;

	private Score score;
	private String moveString;
	private String timeString;
	private String scoreString;
	private boolean placedLeaderboard = false;
	public boolean placedLeaderboardIneligibleNotify = false;
	private String winText = "";

	private String uuid;

	private boolean shownDailyNoMoreMovesPromptThisDeal = false;

	private boolean	showEndGameFlowMessage = true;
	private Handler endGameMessageHandler = new Handler();

	int tempnum = 0;
	int layouti = 0;
	int layoutk = 0;
	int layoutCount = 0;

	private int randomItemIndex = -1;
	private int winningItemIndex = -1;
	private int dailyItemIndex = -1;
	private int multiItemIndex = -1;
	private int replayItemIndex = -1;
	private int cancelItemIndex = -1;

	/**
	 * Reposts itself every 13 ms, so layoutCards runs about 75 times a second until terminating is
	 * set or handler2 is cleared.
	 */
	private Runnable DealTask = new Runnable() {
        public void run() {
			if (!terminating) {
				layoutCards();
				if (handler2 != null) {
				    handler2.postDelayed(this, 13);
				}
			}
        }
    };

	/**
	 * Rechecks the connection once a second. It gives up when the connect failed or 45 s have
	 * passed since multiConnectTimeStarted, then ends multiplayer, dismisses the progress dialog
	 * and shows the failure alert.
	 */
	private Runnable multiConnectProgressTask = new Runnable() {
        public void run() {
			if (!terminating) {
	            boolean restartRequired = false;
	            boolean terminateRequired = false;
	            final long MULTI_CONNECT_FAIL_TIMEOUT = 45000;
				long ct = SystemClock.uptimeMillis() - multiConnectTimeStarted;
				if (ct > MULTI_CONNECT_FAIL_TIMEOUT) {
					terminateRequired = true;
				}
				if (multi && !multiDealtHand) {
					if (multi) {
		        		if (!multiFoundOpponent) {
		        			if (multiConnectFailed || terminateRequired) {
		        				restartRequired = false;
		        			} else {
		        				restartRequired = true;
		        			}
		                } else if (!multiDealtHand) {
		                	if (!terminateRequired) {
			                	restartRequired = true;
		                	} else {
		    					restartRequired = false;                		
		                	}
		                }
	            	}
	            	if (restartRequired) {
	            		// check again in a little
	            		handlerMultiConnect.postDelayed(multiConnectProgressTask, 1000);
	            	} else {
	            		// we decided to give up
	            		endMultiplayer(false);
	            		multiConnectProgress.dismiss();
	            		String mesg = resources.getString(R.string.multi_failed_connect);
	            		Solitaire.alertbox(mesg, sounds);
	            	}
				} else {
					// multi is no longer active, so stop showing the dialog box
					// (possibly we dealt the hand already - or we never needed it)
					multiConnectProgress.dismiss();
				}
			}
        }
   	};

	private Runnable RematchTimerTask = new Runnable() {
		public void run() {
			// The dialog and the end notice are UI work, so the check is moved onto the UI thread
			// whatever thread the timer fires on.
			Solitaire.appInstance.runOnUiThread(new Runnable() {
				public void run() {
					if (!terminating) {
						// The rematch is still unresolved if the user was never asked, the
						// question is still on screen, or the user accepted and the partner has
						// not answered.
						if (multiMatchEnded &&
								(!multiAskedUserRematch || ((multiAskRematchAlert != null && multiAskRematchAlert.isShowing())) ||
								multiWantRematch)) {
							// still waiting for partner to accept rematch
							// since partner probably left the table, we will
							// display the opponent disconnected message
							multiEndNotify(R.string.multi_opponent_disconnected);
						}
					}
				}
			});
		}
	};

	// Clock for both elapsed game time and waiting for multiplayer messages
	private Runnable TimerTask = new Runnable() {
        public void run() {
			if (!terminating) {
				// If Multiplayer and we have not received new stats in 30 seconds, then end match as disconnect
				if (multi) {
					if (multiMatchEnded) {
						return;
					}
					// Zero means no stats have arrived yet, so the 30 s disconnect check only
					// starts after the first packet.
					if (multiStatsLastTimeReceived > 0) {
						long diffCheck = SystemClock.uptimeMillis() - multiStatsLastTimeReceived;
						if (diffCheck > 30000) {
							multiEndMatch();
							int stringId = R.string.multi_opponent_disconnected;
							if (!isNetAvail()) {
								stringId = R.string.multi_lost_network;
							}
							multiEndNotify(stringId);
							return;
						}
					}
				}
				if (!gameOver) {
					updateTimeLabel();
				} else {
					// Once the game is over the timer stops for good and handler is nulled, so
					// nothing more is posted on it.
					try {
						handler.removeCallbacks(TimerTask);
					} catch (Throwable t) {
						// no-op
					}
					handler = null;
					return;
				}

				if (gameTimeStarted != 0) {
					// Play time is the banked gameTimeElapsed plus the running segment. For
					// example, 40000 banked plus 5000 since gameTimeStarted gives 45000 ms, or sec
					// 45.
					long milli = gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted);
					int sec = (int) milli / 1000;
					// The timer ticks about once a second, so each multiple of 10 s is usually
					// seen once, for example at sec 10, 20 and 30.
					if ((sec % 10) == 0) {
						// every 10 seconds update the score
						score.tenseconds(sec);
					}
					updateScoreLabel();

					// Send MultiStats packet if in a match and sec is divisible by 3
					if (multi && (sec % 3 == 0) ) {
						sendMultiStats();
					}
				}
				try {
					if (!gameOver) {
						handler.postDelayed(TimerTask,1000);
					}
				} catch (Throwable t) {
				}
			}
        }
    };

	private Runnable cleanupTask = new Runnable() {
		public void run() {
			if (terminating || (multi && multiMatchEnded)) {
			    return;
            }

			if (completing) {
	 			// Pausing mid-completion stops the loop without reposting and clears
	 			// autoCompleteAsked, so completion can be offered again.
	 			if (Solitaire.isPaused() && !isGameOver()) {
	 				completing = autoCompleteAsked = false;
					return;
	 			}
				// The next tick is queued before the move is tried, so each early return below
				// still continues the loop. Each tick makes at most one move.
				cleanupHandler.postDelayed(cleanupTask, 150);

				if (waste.size() > 0 && cleanupTryMoveToFoundation(waste.getLastCard())) {
					return;
				}
				// Order matters: foundation moves first, then waste to tableau, then stock flips,
				// and waste recycling only when the stock is empty.
				for (int x = 0; x < 7; x++) {
					if (cleanupTryMoveToFoundation(tableaus[x].getLastCard())) {
						return;
					}
				}
				if (waste.size() > 0) {
				    CardGroup wasteCardGroup = new CardGroup(waste.getLastCard());
					for (int x = 0; x < 7; x++) {
						if (tableaus[x].add(wasteCardGroup,true)) {
							incMoves();
							return;
						}
					}
				}
				if (stock.size() > 0) {
					flipStockCard();
					return;
				}
				if (waste.size() > 0) {
					recycleWasteCards();
					return;
				}

				// Nothing is left to move, so foundations are redrawn, game over is checked and
				// the loop shuts down.
				for (int x = 0; x < 4; x++) {
					foundations[x].repaint();
				}
	        	checkGameOver();
				try {
				    cleanupHandler.removeCallbacks(cleanupTask);
				} catch (Throwable t) {
	        		// no-op
				}
				cleanupHandler = null;
				completing = false;
			}
		}
	};

	/**
	 * Shares cleanupHandler with the move loop and stops once completing is cleared. The gap grows
	 * from 600 ms to 2500 ms at intensity 9 with new sounds.
	 */
	private Runnable cleanupSoundTask = new Runnable() {
		public void run() {
			if (completing) {
				long soundDelayInterval = 600;
				incrementCelebrationIntensityLevel();
				playScoreSound(true);
				if (MWView.useNewSounds && celebrationIntensityLevel == 9) {
					soundDelayInterval = 2500;
				}
				cleanupHandler.postDelayed(this, soundDelayInterval);
			}
		}
	};

 	// Hint Timer & Post-hint Timer
 	private long debugLastHintTime = 0;
	private Runnable HintTimerTask = new Runnable() {
        public void run() {
			if (!terminating && hintMoves != null) {
				// Removes the overlay of the previous hint, at index hintNum - 1, before showing
				// the current one.
				if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
					HintMove phm = hintMoves.get(hintNum - 1);
					phm.remove(main);
				}

				// With no hint at hintNum the run is over, so hints are switched off and the
				// auto-hint countdown restarts.
				if (hintMoves.size() <= hintNum) {
					hintsActive = false;
					resetAutoHintTimer();
					try {
						handler.removeCallbacks(HintTimerTask);
					} catch (Throwable t) {
						// do nothing
					}
				} else {
					HintMove hm = hintMoves.get(hintNum);
					showMove(hm);
				}
			}
        }
    };

	private Runnable HintTextTask = new Runnable() {
        public void run() {
			if (!terminating) {
				fadeOutHintText();
				try {
					if (handler != null) {
						handler.removeCallbacks(HintTextTask);
					}
				} catch (Throwable t) {
					// do nothing
				}
			}
        }
    };

	// Waits a specific period of time, then show one hint
 	private Runnable AutoHintStartTask = new Runnable() {
 		@Override
        public void run() {
			if (useAutoHints) {
				if (autoHintsActive || hintsActive || gameOver || dealing || completing || Solitaire.isPaused()) {
				    return;
                }
				try {
					if (Solitaire.appInstance != null && Solitaire.appInstance.adControl != null) {
						// if ad has happened recently, postpone starting auto hints
						int timeSinceLast = (int) (SystemClock.uptimeMillis() - Solitaire.appInstance.adControl.getLastAdTime());
						final int AutoHintDelayMS = 15000;
						if (timeSinceLast < AutoHintDelayMS) {
							long delay = AutoHintDelayMS - timeSinceLast;
							autoHintsHandler.postDelayed(AutoHintStartTask, delay);
							return;
						}
					}

					hintMoves.clear();
					findAllMoves(false);
					if (hintMoves.size() > 0) {
						hintMoves.get(0).animateGlowOnly(true);
					} else {
						if (checkForNoMoreMovesPrompt()) {
							showNoMoves();
						}
					}
					// This is set even when no move was found, so auto hints do not fire again
					// until something clears it.
					autoHintsActive = true;
				} catch (Throwable t) {
					// ignore
				}
			}
        }
    };

    // particle effects
    private boolean particlesAndGlowsLoaded = false;
    long lastIntensityChangeTime = 0;
    private final int MIN_PARTICLES_PER_BURST = 8;
    private final int MAX_PARTICLES_PER_BURST = 16;
    private final int MIN_ARCSIZE = 5;
    private final int MAX_ARCSIZE = 20;
    private final int MIN_DISTANCE = 20;
    private final int MAX_DISTANCE = 40;
    private final int MIN_DURATION = 900;
    private final int MAX_DURATION = 1400;
    private final float MIN_SCALE = 0.9f;
    private final float MAX_SCALE = 1.9f;

    public int orientation = -1;
	public MWView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadStrings() {
		moveString = resources.getString(R.string.movesLabel);
		timeString = resources.getString(R.string.timeLabel);
		scoreString = resources.getString(R.string.scoreLabel);
	}

    /**
     * With density 2.0, 20 px gives 10 dp.
     */
    private static float convertToDp(float px) {
        return px / density;
    }

    /**
     * Rounds to the nearest pixel. With density 1.5, 7 dp gives 10.5, which rounds to 11 px.
     */
    private int convertToPixel(float dp) {
        return Math.round(density * dp);
    }

}
