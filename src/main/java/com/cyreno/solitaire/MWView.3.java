package com.cyreno.solitaire;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;
import java.util.HashMap;
import java.util.Stack;

public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {
	private boolean tapMove, useAutoHints;
	public boolean backUndo, rightHand;
	public static int celebrationIntensityLevel;
	public int mh, mw;
	public int dpi;
	protected Deck deck;
	private Card[] cards;
	private Foundation[] foundations;
	private Tableau[] tableaus;
	private CardStack[] allStacks;
	private Stock stock;
	private Waste waste;
	private Stack<Move> undos;
	private Stack<HintMove> hintMoves;
	private int hintNum;
	private boolean hintsActive;
	private boolean autoHintsActive;
	private boolean timerStarted;

	public Statistics stats;
	private MWProgressBar multiProgressBar;
	private boolean multi;
	private boolean gameOver, terminating;
	private boolean drawThree;
	private static boolean delaySettingsMapSetup = true;

	private int moves;

	private Context context;
	public Resources resources;
	private Solitaire activity;

	public static boolean sounds;
	private static int animationsAndSounds;
	public static boolean useNewSounds;
	private SoundPool soundPool;

	private long gameTimeElapsed;
	private long lastDrawTime, lastTouchDownTime;

	private ViewGroup main;
	private TextView movesLabel, timeLabel, scoreLabel, msgLabel, hintLabel;

	public int orientation;

	private Toolbar toolbar;
	private ViewGroup toolbarLayout;

	private boolean timeMoves;

	private ImageManager imageManager;
	private int backgroundIndex, cardBackIndex;

	private Score score;

	private static float density;
	private int randomDeals, winningDeals, replayDeals;
	private int randomWins, winningWins, randomReplayedWins, winningReplayedWins;

	private SolutionPlayer solutionPlayer;
	ImageButton solStop, solPause, solPlay, solFwd, solFastFwd;
	
	private boolean avoidLoadingCustomBackground = false;

	public DailyChallengeEvent currentDailyChallengeEvent = null;
	
	private CrossPromoTray crossPromoTray;
	private TapdaqCrossPromo tapdaqCrossPromo;
	
	public MWNativeAdsManager nativeAdsManager;

	private Boolean HW_ACCELERATION_ENABLED;
	

	// sets up the screen layout, stacks, labels and toolbar
	public void setMain(ViewGroup vg, int cardW, int cardH, Solitaire act) {
		context = act.getApplication();
		main = vg;
		activity = act;
		terminating = false;
		
		setupLayerType();
		
		lastTouchDownTime = 0;
		lastDrawTime = 0;

		// get screen dimensions and density / dpi
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dpi = metrics.densityDpi;
		// Density is dpi relative to 160, so 320 dpi gives 2.0.
		density = (float) ((float) dpi / 160.0);
		mw = metrics.widthPixels;
		mh = metrics.heightPixels;

		resources = context.getResources();
		loadStrings();
		// Score must exist before loadSettings, which calls score.setScoring and
		// score.setVegasCumulative.
		score = new Score(activity);

		// load game settings and create the stats object
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		loadSettings();
		DailyCalendar.loadSettings();

		aliasChanged();
		// Statistics is built after loadSettings so it sees the refreshed settings and sounds
		// flag.
		stats = new Statistics(Solitaire.settings);
		stats.setSounds(sounds);

		timerStarted = false;
		// This stays true unless loadGame restores a game in progress, and it drives the
		// play-button flash at 283.
		gameOver = true;

		imageManager = new ImageManager(context, cardW, cardH, backgroundIndex, cardBackIndex, mw, mh);
		updateBackground();

		undos = new Stack<Move>();
		hintMoves = new Stack<HintMove>();
		hintNum = 0;
		hintsActive = false;
		autoHintsActive = false;

		// create stacks, add deck and layout stack coordinates
		deck = new Deck(context, imageManager, drawThree, activity);
		cards = deck.getCards();
		// Slot order is 0-6 tableaus, 7-10 foundations, 11 stock and 12 waste. Each stack is given
		// its own slot number, and all of them share the one undos stack, so undos must be created
		// first.
		allStacks = new CardStack[13];

		foundations = new Foundation[4];
		for (int i = 0; i < 4; i++) {
			foundations[i] = new Foundation(context, imageManager, 7 + i, undos);
			allStacks[7 + i] = foundations[i];
			main.addView(foundations[i]);
		}
		tableaus = new Tableau[7];
		for (int i = 0; i < 7; i++) {
			tableaus[i] = new Tableau(context, imageManager, 0 + i, undos);
			allStacks[0 + i] = tableaus[i];
			main.addView(tableaus[i]);
		}

		stock = new Stock(context, imageManager, 11, undos);
		allStacks[11] = stock;
		main.addView(stock);

		waste = new Waste(context, imageManager, 12, undos);
		allStacks[12] = waste;

		// The cards are added after the stacks, so they come later in the child order and are
		// drawn above them. Each starts at the origin with a size of 43x64.
		for (int i = 0; i < 52; i++)
			main.addView(cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));

		// find and format score labels
		movesLabel = (TextView) main.findViewById(R.id.moves);
		timeLabel = (TextView) main.findViewById(R.id.time);
		scoreLabel = (TextView) main.findViewById(R.id.score);
		msgLabel = (TextView) main.findViewById(R.id.msg);
		hintLabel = (TextView) main.findViewById(R.id.hint);

		float ts = labelTextSize();

		movesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
		timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
		scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
		msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.4f);
		hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.2f);

		movesLabel.setTextColor(Color.WHITE);
		timeLabel.setTextColor(Color.WHITE);
		scoreLabel.setTextColor(Color.WHITE);

		// add shadow
		float density = (float) Solitaire.calculateDensity();
		float r = 0.75f * density;
		float dx = 1.25f * density;
		float dy = 1.25f * density;
		int c = Color.argb(255, 0, 0, 0);
		movesLabel.setShadowLayer(r, dx, dy, c);
		timeLabel.setShadowLayer(r, dx, dy, c);
		scoreLabel.setShadowLayer(r, dx, dy, c);

		initCrossPromo();
		
		tapdaqCrossPromo = new TapdaqCrossPromo();
		if (tapdaqCrossPromo.shouldUseTapdaqCrossPromo()) {
			tapdaqCrossPromo.initTapdaqCrossPromo("YOUR_TAPDAQ_APP_ID",	// AppID
					"YOUR_TAPDAQ_TRAY_ID",  // TrayID
					new Runnable() {
				@Override
				public void run() {
					// crossPromoTray is only created further down and only when the tray is
					// enabled with buttons, so until then this callback does nothing.
					if (crossPromoTray != null) {
						crossPromoTray.refreshTrayContentsOnNextShow();
						showCrossPromoBadge();
					}
				}
			});
		}

		// set up toolbar
		toolbarLayout = (ViewGroup) main.findViewById(R.id.toolbar);
		toolbar = new Toolbar(context, toolbarLayout, activity.getWindowManager().getDefaultDisplay().getHeight(),
				activity.getWindowManager().getDefaultDisplay().getWidth(), activity, this, dpi);
		toolbar.setSounds(sounds);
		
		if (CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
			crossPromoTray = new CrossPromoTray(main);
			showCrossPromoBadge();
		}

		// when resuming a winning deal or a daily challenge, show the matching toolbar button
		if (deck.playingAWinner) {
			if (deck.isPlayingDailyChallenge()) {
				toolbar.showDailyButton();
			} else if (Score.getScoring() != 2)
				toolbar.showWinningButton();
		}

		// Any failure here is swallowed, which can leave multiProgressBar unset or not added to
		// the layout.
		try {
			multiProgressBar = new MWProgressBar(context);
			multiProgressBar.setMax(300000);
			multiProgressBar.setVisibility(View.GONE);
			main.addView(multiProgressBar);
			layoutMultiScore();
		} catch (Throwable t) {

		}
		// load game and get the timer running
		loadGame();
		// This has to run after loadGame, because only a restored game with elapsed time restarts
		// the timer.
		if (gameTimeElapsed > 0) {
			startTimer();
			resumeTimer();
		}

		if (!gameOver && Score.getScoring() == 2)
			stock.needRedX();

		// show the toolbar
		toolbar.show(false);
		invalidate();

		// FTUE new install card deal
		if (Solitaire.isNewInstall && gameOver) {
			// The flag is cleared only inside the posted runnable, after dealFTUE has run, so a
			// deal that never runs is offered again next launch.
			if (Solitaire.settings.getBoolean("dealFTUE", true)) {
				setWhatsNewShown();

				// fancy deal ftue
				Shared.post(new Runnable() {
					@Override
					public void run() {
						dealFTUE();
						Solitaire.settings.edit().putBoolean("dealFTUE", false).apply(); 
					}
				});				
			}
		}

		if (gameOver)
			toolbar.startFlashingPlayButton();
		
		celebrationIntensityLevel = 0;
		SFLFlurryEventQueue.sendQueuedEvents();

		// after 10 seconds stop delaying the settings maps, then update and send them
		postDelayed(new Runnable() {
			@Override
			public void run() {
				delaySettingsMapSetup = false;
				updateSettingsMaps();
				sendUserSettingsEvents();
				Solitaire.uploadPendingTreasureDataEvents();
			}
		}, 10 * Shared.MILLIS_IN_A_SECOND);

		currentDailyChallengeEvent = new DailyChallengeEvent(); 
		
		// check the native ad params at the start of the session
		nativeAdsManager = new MWNativeAdsManager();
		nativeAdsManager.checkAdParams();
	}
	
	/**
	 * TV devices get a software layer and others a hardware layer, and any failure is ignored. The
	 * flag is read afterwards, so it reflects the actual state.
	 */
	private void setupLayerType() {
		try {
			if (Solitaire.appInstance.isTV())
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			else
				setLayerType(LAYER_TYPE_HARDWARE, null);
		} catch (Throwable t) {
		}

		HW_ACCELERATION_ENABLED = isHardwareAccelerated();
	}

	/**
	 * Each event is logged only when one of its counters is nonzero, and the counters are reset
	 * afterwards so a later call does not send them again. Any failure is swallowed and leaves the
	 * counters as they were.
	 */
	public void analyticsEnd() {
		try {
			if (Solitaire.appInstance != null) {
				if (randomDeals > 0 || winningDeals > 0 || replayDeals > 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("R", String.valueOf(randomDeals));
					params.put("W", String.valueOf(winningDeals));
					params.put("Z", String.valueOf(replayDeals));
					FlurryAgent.logEvent("GStart", params);
					randomDeals = 0;
					winningDeals = 0;
					replayDeals = 0;
				}
				if (randomWins > 0 || winningWins > 0 || randomReplayedWins > 0 || winningReplayedWins > 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("R", String.valueOf(randomWins));
					params.put("W", String.valueOf(winningWins));
					params.put("RR", String.valueOf(randomReplayedWins));
					params.put("RW", String.valueOf(winningReplayedWins));
					FlurryAgent.logEvent("GWin", params);
					randomWins = 0;
					winningWins = 0;
					randomReplayedWins = 0;
					winningReplayedWins = 0;
				}
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Returns 5% of the smaller screen side after convertToDp, or 4.5% for Portuguese, capped at
	 * 23. A 360 side gives 18, and a 600 side gives 30, which is capped to 23.
	 */
	public static float labelTextSize() {
		int smallest = Solitaire.calculateWidth();
		int mh = Solitaire.calculateHeight();

		float stretch = 0.05f;

		if (DeviceLanguage.isPortuguese()) // long labels need to adjust text size down
			stretch = 0.045f;

		if (mh < smallest) {
			smallest = mh;
		}

		return Math.min((stretch * convertToDp(smallest)), 23.0f);
	}

	public void refreshStats() {
		stats = new Statistics(Solitaire.settings);
		stats.setSounds(sounds);
	}

	private void setMsgOnUIThread(final String s) {
		Solitaire.appInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The message may arrive after shutdown has begun, so it is dropped once
				// terminating is set.
				if (!terminating)
					setMsg(s);
			}
		});
	}

	/**
	 * In landscape the message width excludes two card widths plus four convertToPixel(5) margins.
	 * The label is centered horizontally and placed one text height above the vertical middle.
	 */
	private void setMsg(String s) {
		int width = mw;
		if (mw > mh)
			width -= (ImageManager.getCardW() * 2 + 4 * convertToPixel(5));

		int x = mw / 2 - width / 2;
		int y = mh / 2 - (int) msgLabel.getTextSize();
		msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(width, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y));
		msgLabel.setText(s);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Small screens never have their orientation changed here.
	 */
	private void setOrientation() {
		if (!Solitaire.smallScreen && activity != null)
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));
	}

	private void verifyOrientationIsSet() {
		if (Solitaire.appInstance != null
				&& Solitaire.appInstance.getRequestedOrientation() != getDesiredOrientationFlags(orientation))
			setOrientation();
	}

	/**
	 * Setting 1 is portrait and 2 is landscape, and anything else, including the default 0, allows
	 * all sensor orientations.
	 */
	public static int getDesiredOrientationFlags(int orientationSetting) {
		int desired;

		switch (orientationSetting) {
		case 1: // portrait
			desired = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			break;
		case 2: // landscape
			desired = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			break;
		default:
			desired = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}

		return desired;
	}

	// load settings from shared preferences
	public void loadSettings() {
		Solitaire.refreshSettings();

		tapMove = Solitaire.settings.getBoolean("TapMove", true);
		backUndo = Solitaire.settings.getBoolean("BackUndo", false);
		rightHand = Solitaire.settings.getBoolean("RightHand", true);
		useAutoHints = Solitaire.settings.getBoolean("AutoHints", false);
		sounds = Solitaire.settings.getBoolean("Sounds", true);
		animationsAndSounds = Solitaire.settings.getInt("AnimationsAndSounds", 1);
		useNewSounds = (animationsAndSounds == 1);
		loadSounds();
		loadParticlesAndGlows();
		boolean newDrawThree = Solitaire.settings.getBoolean("DrawThree", false);

		// A draw-three change is only logged during a multiplayer game and is ignored in scoring
		// mode 2. It takes effect immediately only in other cases.
		if (drawThree != newDrawThree) {
			if (multi)
				Log.d("SolitaireMulti", "changed draw3 during multiplayer game");
			else if (Score.getScoring() != 2)
				drawThree = newDrawThree;
		}

		score.setScoring(Solitaire.settings.getInt("Score", 1));
		score.setVegasCumulative(Solitaire.settings.getBoolean("VegasCumulative", false));
		timeMoves = Solitaire.settings.getBoolean("TimeMoves", true);

		// orientation starts at 0, so a stored value of 0 does not trigger setOrientation on the
		// first load.
		int oldOrientation = orientation;
		orientation = Solitaire.settings.getInt("Orientation", 0);

		if (orientation != oldOrientation) {
			setOrientation();
		}

		// Background 3 is reapplied on every load even when the index is unchanged, and card back
		// 999 likewise at 463.
		if (Solitaire.settings.getInt("Background", 0) != backgroundIndex
				|| Solitaire.settings.getInt("Background", 0) == 3) {
			backgroundIndex = Solitaire.settings.getInt("Background", 0);
			// loadSettings is first called from setMain before imageManager exists, so that call
			// only records the background and card-back indexes, which the ImageManager
			// constructor then receives. The same null check keeps deck from being touched before
			// it is created.
			if (imageManager != null) {
				imageManager.setBackground(backgroundIndex, mw, mh);
				updateBackground();
			}
		}

		if (Solitaire.settings.getInt("CardBacks", 0) != cardBackIndex
				|| Solitaire.settings.getInt("CardBacks", 0) == 999) {
			cardBackIndex = Solitaire.settings.getInt("CardBacks", 0);
			if (imageManager != null) {
				imageManager.setCardBacks(cardBackIndex);
				deck.changeCardBack(imageManager);
			}
		}

		if (!timeMoves) {
			if (timeLabel != null)
				timeLabel.setText("");
			if (movesLabel != null)
				movesLabel.setText("");
		}

		Solitaire.congratsOff = Solitaire.settings.getBoolean("Congrats", false);
	}

	/**
	 * This requires setMain to have run first, since toolbar, stats and deck are used directly.
	 */
	public void newSettings() {
		loadSettings();
		avoidLoadingCustomBackground = true;
		deck.refreshWinDeal();
		toolbar.setSounds(sounds);
		stats.setSounds(sounds);

		if (Score.getScoring() == 2)
			toolbar.removeWinningButton();

		updateSettingsMaps();
		Solitaire.uploadPendingTreasureDataEvents();
	}

	public void saveVegasCumulativeScore() {
		score.saveVegasCumulativeScore();
	}

	public void restoreVegasCumulativeScore() {
		score.restoreVegasCumulativeOnNextGame();
	}

	public void eraseSavedVegasCumulativeScore() {
		score.eraseVegasCumulativeScore();
	}

	public void syncSize() {
		onSizeChanged(mw, mh, mw, mh);
	}

	private void setSolutionButtonsColor() {
		if (solStop != null) {
			solStop.setBackgroundColor(0xffe6e8fa);
			solPause.setBackgroundColor(0xffe6e8fa);
			solPlay.setBackgroundColor(0xffe6e8fa);
			solFwd.setBackgroundColor(0xffe6e8fa);
			solFastFwd.setBackgroundColor(0xffe6e8fa);
			solPause.setImageResource(R.drawable.playerpause);
		}
	}

	/**
	 * This sizes five equal buttons in a centered row. Each is 1/16 of the width in landscape or
	 * 1/10 in portrait, the row is kept between 1.9 and 2.5 inches, and the row never exceeds the
	 * screen width. At 1920x1080 and 320 dpi, w is 120 and the row is 1.875 in, so w becomes
	 * round(1.9*320/5) = 122, with h = 98 and x = 655.
	 */
	private void positionSolutionControls() {
		float desiredWidthRatio;
		desiredWidthRatio = mw > mh ? 1.0f / 16.0f : 1.0f / 10.0f;
		float minAllButtonWidthInches = 1.9f;
		float maxAllButtonWidthInches = 2.5f;
		
		int w = Math.round(mw * desiredWidthRatio);
		float allWidthInches = 5 * w / (float)dpi;
		if (allWidthInches > maxAllButtonWidthInches)
			w = Math.round((maxAllButtonWidthInches * (float)dpi) / 5);
		else if (allWidthInches < minAllButtonWidthInches)
			w = Math.round((minAllButtonWidthInches * (float)dpi) / 5);
		
		int allW = 5 * w;
		if (allW > mw)
			w = (int) Math.floor(mw / 5.0);

		int h = Math.round(w * 0.8f);
		int x = (int) Math.round((mw - 5 * w) / 2.0);
		int y = mh - h - convertToPixel(15);
		solStop.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		x += w;
		solPause.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		x += w;
		solPlay.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		x += w;
		solFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		x += w;
		solFastFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
	}

	public void bringSolutionControlsToFront() {
		// The buttons are raised only while a solution is playing and after they have been
		// created.
		if (playingSolution())
		if (solStop != null) {
			solStop.bringToFront();
			solPlay.bringToFront();
			solPause.bringToFront();
			solFwd.bringToFront();
			solFastFwd.bringToFront();
		}
	}

	/**
	 * Does nothing before setMain has set context. The button views must exist before
	 * positionSolutionControls runs, since it uses all five.
	 */
	private void setupSolutionControls() {
		if (context != null) {
			solStop = new ImageButton(context);
			solStop.setSoundEffectsEnabled(sounds);
			solStop.setImageResource(R.drawable.playerstop);
			main.addView(solStop);

			solStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopSolutionPlayer();
				}
			});

			solPause = new ImageButton(context);
			solPause.setSoundEffectsEnabled(sounds);
			solPause.setImageResource(R.drawable.playerpause);
			main.addView(solPause);

			solPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pause button shows the single-step look only when stepOne reports
					// success.
					if (solutionPlayer != null && solutionPlayer.stepOne()) {
						setSolutionButtonsColor();
						if (solPause != null) {
							solPause.setBackgroundColor(0xff1e90ff);
							solPause.setImageResource(R.drawable.playersinglestep);
						}
					}
				}
			});

			solPlay = new ImageButton(context);
			solPlay.setSoundEffectsEnabled(sounds);
			solPlay.setImageResource(R.drawable.playerplay);
			main.addView(solPlay);
			// Each speed button restarts the player at its speed. All colors are reset first so
			// that only the pressed button stays highlighted.
			solPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.SLOW);
						solutionPlayer.restart();
						setSolutionButtonsColor();
						if (solPlay != null)
							solPlay.setBackgroundColor(0xff1e90ff);
					}
				}
			});

			solFwd = new ImageButton(context);
			solFwd.setSoundEffectsEnabled(sounds);
			solFwd.setImageResource(R.drawable.playerfwd);
			main.addView(solFwd);
			solFwd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.NORMAL);
						solutionPlayer.restart();
						setSolutionButtonsColor();
						if (solFwd != null)
							solFwd.setBackgroundColor(0xff1e90ff);
					}
				}
			});

			solFastFwd = new ImageButton(context);
			solFastFwd.setSoundEffectsEnabled(sounds);
			solFastFwd.setImageResource(R.drawable.playerfastfwd);
			main.addView(solFastFwd);
			solFastFwd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.FAST);
						solutionPlayer.restart();
						setSolutionButtonsColor();
						if (solFastFwd != null)
							solFastFwd.setBackgroundColor(0xff1e90ff);
					}
				}
			});

			positionSolutionControls();
			setSolutionButtonsColor();
			solPlay.setBackgroundColor(0xff1e90ff);

			// hide the score labels
			timeLabel.setText("");
			movesLabel.setText("");
			scoreLabel.setText("");
		}
	}

    /**
     * Does nothing when no solution is playing. The player is stopped before solutionComplete and
     * clearCards run.
     */
    public void stopSolutionPlayer() {
        if (solutionPlayer != null) {
            solutionPlayer.stop();
            solutionComplete();
            clearCards();
        }
    }

	/**
	 * A solution counts as playing exactly while solutionPlayer is non-null.
	 */
	public boolean playingSolution() {
		return solutionPlayer != null;
	}

}
