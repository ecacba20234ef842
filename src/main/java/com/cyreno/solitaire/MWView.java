/*
 * Runs the solitaire table and its game logic. setMain builds four foundations, seven tableaus, a
 * stock and a waste, and places them in allStacks under fixed indexes so saved games, Move records
 * and hints can name stacks by number. After that, touch events, toolbar calls and posted
 * runnables drive play, and every stack pushes its moves onto one shared undos stack. Deals run
 * card by card through DealTask and animationFinished, auto-complete runs through cleanupTask, and
 * hints are found by findAllMoves and stepped through by HintTimerTask. Online matches pass server
 * notifications and typed private messages through a set of multi* flags: connect, deal, win
 * confirmation and rematch. Clocks, sounds, particles, analytics and startup message boxes share
 * this state, and terminate() tears it down.
 */
package com.cyreno.solitaire;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.cyreno.ElectroClient.MWEsConstants;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.sfl.dailychallenge.DailyStyleTutorial;
import com.cyreno.sfl.dailychallenge.DailyToast;
import com.electrotank.electroserver5.client.api.EsMessageType;
import com.electrotank.electroserver5.client.api.EsPrivateMessageEvent;
import com.electrotank.electroserver5.client.api.EsUserUpdateAction;
import com.electrotank.electroserver5.client.api.EsUserUpdateEvent;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * Game view for the solitaire table. It draws the game and handles touch, and it also receives
 * animation callbacks and multiplayer server events through the two listener interfaces.
 *
 * The application's main View.
 *
 * View that runs the deal sequence, the deal-type menu, the multiplayer forfeit/disconnect menu
 * and game analytics events.
 *
 * Main game view: deals, handles touch for dragging, tapping and double-tapping cards, shows
 * hints, and runs multiplayer match endings.
 *
 * Game view that also drives online matches through MWEsServer notifications and the private
 * message and user update callbacks.
 *
 * Main game view: it builds and shows hints, tracks whether a pass through the stock has found any
 * move, and sets up the cross-promo tray, the congrats entries and the toolbar badge.
 *
 * Game view that also owns the sound pool, hint display and foundation celebration effects;
 * terminate() drops its references so the view can no longer be used afterwards.
 *
 * Main game view. It holds the foundations, tableaus and stock, the deck, the chosen background
 * and card back indexes, and the reminder and holiday theme prompts.
 */
@SuppressWarnings("deprecation")
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener
{
	// type of shuffle used to deal a game
	private enum ShuffleType
	{
		/**
		 * getCurrentShuffleType picks one of these for each deal, and toString supplies the
		 * shuffle name that is logged with every game event.
		 */
		RANDOM,
		WINNING,
		DAILY,
		MULTI,
		REPLAY;

		/**
		 * Any constant without its own case falls through to "Random", so a new constant must get
		 * a case to print its own name.
		 *
		 * Gives display names. RANDOM shares the default branch, so any value without its own case
		 * also reads "Random".
		 */
		@Override
		public String toString()
		{
			String s;
			switch (this)
			{
				case WINNING:
					s = "Winning";
					break;
				case DAILY:
					s = "Daily";
					break;
				case MULTI:
					s = "Multi";
					break;
				case REPLAY:
					s = "Replay";
					break;
				default:
					s = "Random";
					break;
			}
			return s;
		}
	}

	//*******************************************************************************************
	// Constant variables
	//*******************************************************************************************

	private static final String TAG = "Solitaire.MWView";

	// hint label attributes
	private static float LABEL_MIN_RATIO = 0.6f;					// minimum ratio of label font height to label height
	private static int LABEL_MIN_SIZE = 8;							// minimum label size (sp)
	private static       int LABEL_OVERFLOW_LIMIT = 99999;		// label overflow limit (higher than this and overflow text is used)
	private static       String LABEL_OVERFLOW_TEXT = "-----";		// label overflow text (for large numbers that won't fit on label)
	
	// the height and width values used to specify a view should size itself to fit its content
	private static final int WRAP_CONTENT = -2;
	
	private static final int AUTO_HINT_DELAY = 15000;				// idle time before auto-hinting starts (milliseconds)

	private static final int HINT_DELAY = 1300;						// delay between hints (milliseconds)
	
	private static final int TOUCHDOWN_MOVE_THRESHOLD = 1000;		// touch down must move at least this much before considered a move
	private static final int DRAW_MOVE_THRESHOLD = 500;				// min time between draws (milliseconds)

	private static final int RESUME_TIMER_DELAY = 3000;				// time after paused game resumes before timer starts counting again (milliseconds)
	
	/**
	 * If more than 8 seconds pass between two celebration increments,
	 * incrementCelebrationIntensityLevel restarts the level from zero, so a slow run of foundation
	 * plays never reaches the top sounds.
	 */
	private static final long INTENSITY_RESET_AFTER_MILLIS = 1000 * 8;
	
	/**
	 * showCrossPromoBadge waits this many days after the stored install timestamp before the
	 * toolbar badge may appear.
	 */
	private static final int DAYS_SINCE_INSTALL_DELAY = 3;
	
	// various constants
	public static final int MAX_SOUND_STREAMS = 8;				// maximum number of sounds that can be played at once	
	private static final int SCORE_SOUND_DURATION = 600;			// milliseconds between playing successive sounds for score gains and wins
	private static final int HARP_SOUND_DURATION = 2500;			// milliseconds between playing successive sounds for extra turn
	
	/**
	 * showDailyChallengeStuckPrompt fires once the stored play count for this draw type plus the
	 * current play reaches this value. For example, two earlier plays plus this one make 3.
	 */
	private static final int TRIES_BEFORE_SHOW_SOLUTION_PROMPT = 3;

	/**
	 * Upper bound for celebrationIntensityLevel. At this level getScoreSoundToPlay can pick the
	 * auto-complete flourish, and cleanupSoundTask switches to the longer harp interval.
	 */
	public static final int MAX_CELEBRATION_INTENSITY = 9;

	// holiday preference names
	public static final String HOLIDAY_PREF_NAME_FALL = "Fall";
	/**
	 * These equal the strings that getCurrentHolidayTheme returns. Each one is a preference key
	 * that holds the year value for which that theme message was last handled.
	 */
	public static final String HOLIDAY_PREF_NAME_HALLOWEEN = "Halloween";
	public static final String HOLIDAY_PREF_NAME_NEW_YEARS = "NewYears";
	public static final String HOLIDAY_PREF_NAME_RAIN = "Rain";
	public static final String HOLIDAY_PREF_NAME_SPRING = "Spring";
	public static final String HOLIDAY_PREF_NAME_SUMMER = "Summer";
	public static final String HOLIDAY_PREF_NAME_SUMMER_GAMES = "Sports";
	public static final String HOLIDAY_PREF_NAME_VALENTINES = "Valentines";
	public static final String HOLIDAY_PREF_NAME_WINTER = "Winter";

	// reminder preference names
	public static final String REMINDER_PREF_NAME_BACKGROUND_CARDBACK = "BgCbReminder";
	/**
	 * Appended to a reminder name to form the key of its scheduled time, so the BgCbReminder time
	 * is stored under BgCbReminderTime.
	 */
	public static final String REMINDER_PREF_NAME_TIME_SUFFIX = "Time";

	public Resources resources;									// resources
	public int dpi;												// screen vertical dpi
	// Screen dimensions
	public int mw;												// canvas width
	public int mh;												// canvas height
	
	/**
	 * Counts the deal animations that have finished in animationFinished. Reaching 52 ends the
	 * deal and resets it to zero.
	 */
	private int cardCount;										// number of cards in the deck
	public static final int TABLEAU_COUNT = 7;					// number of tableau stacks
	public static final int FOUND_COUNT = 4;					// number of foundation stacks
	public static final int TABLEAU = 0;						// starting index of tableau stacks
	/**
	 * Foundations follow the seven tableaus, so they occupy allStacks indexes 7 to 10.
	 */
	public static final int FOUNDATION = TABLEAU + TABLEAU_COUNT;	// starting index of foundation stacks
	/**
	 * These index numbers are also what each saved card and each Move record store, so changing
	 * them would break saved games and undo history.
	 */
	public static final int STOCK = 11;						// index of stock stack
	public static final int WASTE = 12;						// index of waste stack
	
	public Statistics stats;									// game stats
	
	/**
	 * Static and shared across instances. It ranges from 0 to MAX_CELEBRATION_INTENSITY and
	 * selects the score sound, the glow alpha and the particle count and size.
	 */
	public static int celebrationIntensityLevel;
	
	private boolean paused;

	private ImageManager imageManager;

	/**
	 * 1 selects the richer set: new sounds, card shakes and particle bursts. At 0 the particle
	 * views are not loaded at all. useNewSounds is derived from it in loadSettings.
	 */
	private static int animationsAndSounds;						// used to hold previous animation and sound setting							

	/**
	 * Set in setMain to dpi / 160. convertToDp divides by it and convertToPixel multiplies by it,
	 * so both must not run before setMain.
	 */
	private static float density;

	/**
	 * The what's-new dialog currently on screen, if any. It is static so dismissWhatsNew can reach
	 * it, and onSizeChanged forwards new dimensions to it.
	 */
	private static WhatsNewDialog wnd = null;

	/**
	 * Filled by setupLayerType. isHardwareAccelerationEnabled unboxes it, so it must be called
	 * only after setMain.
	 */
	private Boolean HW_ACCELERATION_ENABLED;
	private Solitaire activity;
	private Context context;

	//------------------------------------------------------------------------------------------
	//	Game Fields
	//------------------------------------------------------------------------------------------
	private ViewGroup main;
	/**
	 * UI-thread handler for TimerTask, HintTimerTask and HintTextTask. stopTimer and the game-over
	 * branch of TimerTask set it to null, so hint code recreates it whenever it finds null.
	 */
	private Handler handler;
	/**
	 * Exists only while a deal is animating. finishDeal creates it, and layoutCards removes and
	 * nulls it once all 52 cards are placed, which ends the DealTask loop.
	 */
	private Handler handler2;
	/**
	 * Created by autoComplete(true) to drive cleanupTask and cleanupSoundTask. cleanupTask nulls
	 * it when no more moves remain.
	 */
	private Handler cleanupHandler;

	// options
	
	private boolean drawThree;									// set to draw three cards from stock
	private boolean drawThreeChanged;							// set to have drawThreeChanged since last draw
	public boolean rightHand;									// set to use right hand mode (left handed)
	/**
	 * Carries the replay flag of the game in progress past the point where deal clears replay. It
	 * is saved under Replay, selects REPLAY for analytics and suppresses the shuffle sound.
	 */
	public boolean replayed;
	public boolean highestIntensity;							// set if highest intensity is enabled for any win
	/**
	 * Index 3 is the custom background and card back 999 is the custom one. loadSettings reloads
	 * either of these even when the index has not changed.
	 */
	private int backgroundIndex;
	private int cardBackIndex;
	
	// sound constants
	//------------------------------------------------------------------------------------------
	//	Sound Fields
	//------------------------------------------------------------------------------------------
	public static boolean sounds;
	public static boolean useNewSounds;
	private static boolean delaySettingsMapSetup = true;		// set to only setup user settings map on start up

	// user settings maps
	private static Map<String, String> userSettingsMap1 = new HashMap<>();
	private static Map<String, String> userSettingsMap2 = new HashMap<>();
	private static Map<String, Object> treasureDataSettingsMap = new HashMap<>();

	private SoundPool soundPool;								// GUI sounds
	private int classicCardMoveSound;
	private int autoCompleteSound;
	/**
	 * Round-robin position in stockFlipSounds. playStockFlipSound wraps it modulo 2 before each
	 * use.
	 */
	private int currStockFlipSound;

	//------------------------------------------------------------------------------------------
	//	New Sound Fields
	//------------------------------------------------------------------------------------------
	private int dropCardSound;
	private int shakeSound;
	private int tapMoveSound;
	/**
	 * Stream id of the latest successful sound pool play. At top intensity playScoreSound copies
	 * it into lastAutoCompleteStreamPlayed, so cancelAutocompleteSound can stop that flourish on a
	 * win.
	 */
	private int lastStreamPlayed;
	private int lastAutoCompleteStreamPlayed;
	/**
	 * Created on the sound loading thread and released in terminate.
	 */
	private MediaPlayer oldShuffleSound;
	private MediaPlayer newDealSound;
	private MediaPlayer shuffleSound;

	/**
	 * Set when the size changes during a deal, so animationFinished refreshes every stack's
	 * location after the last card lands.
	 */
	private boolean orientationChanged;
    
    // game mode constants
	
	private boolean replay;										// true if game is a replayed win, false otherwise
	private int replayDeals;									// number of deals in a replayed game so far
	/**
	 * Labels for the deal menu, built on the first askDealType call. The *ItemIndex fields map a
	 * clicked position back to an action.
	 */
	private CharSequence[] playItems;
	/**
	 * Menu used during a match. Slot 0 reads forfeit or disconnect and is refreshed each time the
	 * menu opens; slot 1 is cancel.
	 */
	private CharSequence[] playItemsMulti;
	private CharSequence[] replayItems;
	/**
	 * Set by pause when it had to dismiss an open deal menu, so resume shows the menu again.
	 */
	private boolean reopenDealMenu;
	private AlertDialog askAlert;
	private AlertDialog askAutoCompleteAlert;
	
	// logic variables
	protected Deck deck;										// deck
	private Card[] cards;										// cards
	private Foundation[] foundations;							// foundations
	private Tableau[] tableaus;									// tableaus
	// Solitaire game stuff: tableaus, foundations, waste, stock, etc.
	private Stock stock;										// stock
	private Score score;										// score
	private CardStack[] allStacks;								// array of all card stack references (indexes are: tableaus = 0,1,2,3,4,5,6; foundations = 7,8,9,10; stock = 11; waste = 12)
	/**
	 * True while no game is in progress: before the first deal, after a win, after a failed load,
	 * or after a match ends. Most input paths and timers stop early on it.
	 */
	private boolean gameOver;
	/**
	 * Set once by terminate. Posted runnables check it before touching views that may already be
	 * gone.
	 */
	private boolean terminating;
	//indicates if auto completing the game is in progress
	public boolean completing;
	/**
	 * Last touch position processed during ACTION_MOVE. Samples that moved less than a third of
	 * tolerance from it are ignored as jitter.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Time and single card of the previous release. A release of the same card within 750 ms
	 * counts as a double-tap to a foundation.
	 */
	private long prevDownTime;
	private Card prevCard;
	
	// constants for maps between array of cards and array of stacks
	private static final int[] CARD_INDEX_TO_STACK_INDEX = { 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6 };
	/**
	 * These three tables share one index: the deal position of each of the 28 cards dealt to the
	 * tableaus, row by row. CARD_INDEX_TO_STACK_INDEX gives the tableau and this table gives the
	 * depth in that tableau. For example, card 7 goes to tableau 1 at depth 1, and card 27 goes to
	 * tableau 6 at depth 6. Tableau k gets k+1 cards, so 1+2+...+7 = 28.
	 *
	 * This gives the position of each of those 28 cards within its tableau. Card index 7 is
	 * position 1 of tableau 1.
	 */
	private static final int[] CARD_INDEX_TO_CARD_IN_STACK_INDEX = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6 };
	/**
	 * A card is face up only where its tableau index equals its depth (cards 0, 7, 13, 18, 22, 25
	 * and 27), which is the last card dealt to each tableau. All three tables must stay the same
	 * length and in step.
	 *
	 * Only the first card of each row is face up, so tableau s ends with a face-up card at
	 * position s and s hidden cards beneath it.
	 */
	private static final int[] CARD_INDEX_FRONT_SHOWING = { 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1 };

	public boolean backUndo;									// if true this is an undo move (not a normal move)

	private String moveString;									// temporary buffer for the move history string
	private String scoreString;									// temporary buffer for the score history string

	// labels
	private TextView scoreLabel;
	private TextView movesLabel;
	private TextView msgLabel;
	private TextView hintLabel;
	/**
	 * Fade-out animator created by fadeOutHintText. displayHintMessage cancels it before showing
	 * new text, so a new message is not faded out halfway.
	 */
	private ObjectAnimator hintLabelAnimator;

	// move statistics variables
	private int randomDeals;									// number of new (non-winning) deals
	private int randomWins;										// number of new (non-winning) wins
	private int randomReplayedWins;								// number of new (non-winning) wins that were replayed
	
	// daily challenge variables
	public DailyChallengeEvent currentDailyChallengeEvent;
	private ShuffleType prevDealShuffle; // type of shuffle used to deal new game
	/**
	 * Set by deal for daily games and shown, then cleared, by resumeDealSequence. This way the
	 * toast appears after any ad instead of underneath it.
	 */
	private String pendingDailyChallengeToastToShow;
	/**
	 * Dismiss listener that scheduleDailyChallengeReminder registers on every message box. It is
	 * kept so cancelScheduledDailyChallengeReminder can unregister it.
	 */
	private PopupWindow.OnDismissListener dailyChallengeReminderTrigger;

	// touch variables
	private int offsetX;
	private int offsetY;
	/**
	 * Counts ACTION_MOVE events plus their batched history since the finger went down. Below 6,
	 * movement is ignored.
	 */
	private int moved;
	/**
	 * Becomes true once the finger strays more than tolerance from the down point in either axis.
	 * It cancels shakes, blocks tap-to-move and lets a drag begin without the one-second hold.
	 */
	private boolean movedTooFar;
	private int downX;
	private int downY;
	/**
	 * Down time used to require a one-second press before a small drag moves cards. It is zeroed
	 * once that wait is met, so the check passes from then on.
	 */
	private long lastTouchDownTime;
	/**
	 * Set by flip1 and flip3. A waste card touched within 500 ms of a draw is not dragged, which
	 * keeps quick repeated stock taps from grabbing the new card.
	 */
	private long lastDrawTime;
	/**
	 * TapMove setting. When on, releasing an undragged face-up group tries the foundations, then
	 * the tableaus.
	 */
	private boolean tapMove;
	/**
	 * Set by addHintMove in check-only mode when a stock flip exposes a playable move. Cleared by
	 * any move that is not a flip and does not go to the stock.
	 */
	private boolean seenValidMove;

	// auto-completion variables
	private boolean autoCompleteAsked;	
	private boolean cycledThroughEntireStock;					// if true waste pile cycle completed
	private int cycleStartWasteSize;							// initial size of waste stack in a cycle
	/**
	 * Counts foundation landings during auto-complete, so that only every other card celebrates.
	 */
	private int celebrationCountAutoComplete;
	
	// manual hints variables
	private boolean hintsActive;								// if true is manual hints are enabled (hint button pushed)
    /**
     * Reset by every incMoves call. Three or more taps in a row let checkForNoMoreMovesPrompt
     * treat the player as stuck on a daily challenge.
     */
    private int numHintTapsInARow;								// number of raw hint button presses in a row
	/**
	 * Position in hintMoves of the next hint to show. showMove advances it, and HintTimerTask
	 * removes the overlay at hintNum - 1 before showing the next hint.
	 */
	private int hintNum;										// number of hints shown in current game
	/**
	 * Filled by addHintMove during a full search. A new search in hints() empties it.
	 */
	//hint moves available from current hint search
	private Stack<HintMove> hintMoves;

	
	// auto hints variables
	private boolean autoHintsActive;
	/**
	 * Runs AutoHintStartTask. resetAutoHintTimer reposts it AUTO_HINT_DELAY after each touch, deal
	 * end, resize or resume.
	 */
	private Handler autoHintsHandler;


	// move variables
	private boolean dealing;									// set during dealing

	
	/**
	 * Posts the delayed clock restart after dialogs close. stopTimer and pauseTimer drop its
	 * pending runnables so an old restart cannot fire later.
	 */
	private Handler resumeTimerHandler;
	/**
	 * Uptime when the clock last started counting, or 0 while it is stopped or paused. Time played
	 * is gameTimeElapsed plus now minus this value.
	 */
	private long gameTimeStarted;
	private long gameTimeElapsed;
	
	/**
	 * Counted moves in the current game. It is saved as Moves and shown on the moves label.
	 */
	private int moves;

	// celebration particles
	private Drawable redGlowDrawable;
	private Drawable blackGlowDrawable;
	private Drawable clubParticleDrawable;
	private Drawable diamondParticleDrawable;
	private Drawable heartParticleDrawable;
	private Drawable spadeParticleDrawable;
	private ArrayList<ImageView> clubParticles;
	private ArrayList<ImageView> diamondParticles;
	private ArrayList<ImageView> heartParticles;
	private ArrayList<ImageView> spadeParticles;

	// solution player
	private SolutionPlayer solutionPlayer;
	ImageButton solFastFwd;
	ImageButton solFwd;
	ImageButton solPause;
	ImageButton solPlay;
	ImageButton solStop;

	/**
	 * Set when the game database was just created. The next deal, or the next multiplayer exit
	 * that would show an ad, skips that ad and clears the flag.
	 */
	private boolean skipFirstAd;
	
	/**
	 * Link templates for the congratulations entries of each promoted game. Each has a single %s
	 * placeholder in its device_id parameter.
	 */
	private static final String CROWN_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=CROWN_CONGRATS_CAMPAIGN_ID&network_id=69&site_id=none-provided&device_id=%s";
	private static final String DESTINATION_SOL_CONGRATS_1_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_CONGRATS_1_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String DESTINATION_SOL_CONGRATS_2_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_CONGRATS_2_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FREECELL_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FREECELL_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String GIN_RUMMY_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=GIN_RUMMY_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_UNDERGROUND_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_UNDERGROUND_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String MATCH_RESCUE_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=MATCH_RESCUE_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String PYRAMID_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=PYRAMID_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SPIDER_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=SPIDER_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SPIDER_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=SPIDER_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
	private static final String TROPICAL_TREATS_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TROPICAL_TREATS_CONGRATS_CAMPAIGN_ID&network_id=69&site_id=none-provided&device_id=%s";
	private static final String SLOTS_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=SLOTS_CONGRATS_CAMPAIGN_ID&network_id=69&site_id=none-provided&device_id=%s";

	/**
	 * Link templates for the tray entries, in the same form as the congratulations ones above.
	 */
	private static final String FREECELL_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String FREECELL_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String GIN_RUMMY_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=GIN_RUMMY_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String JIGSAW_PUZZLE_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String JIGSAW_PUZZLE_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String JIGSAW_PUZZLE_UNDERGROUND_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_UNDERGROUND_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String MATCH_RESCUE_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=MATCH_RESCUE_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String PYRAMID_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=PYRAMID_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String SPIDER_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=SPIDER_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String SPIDER_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=SPIDER_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String TRI_PEAKS_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String TRI_PEAKS_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
	private static final String DESTINATION_SOL_TRAY_1_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_1_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
	private static final String DESTINATION_SOL_TRAY_2_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_2_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

	/**
	 * Per promoted game, whether it may be offered in the store build that these names refer to.
	 */
	private static final boolean CROWN_AVAILABLE_AMAZON = false;
	private static final boolean DESTINATION_SOL_AVAILABLE_AMAZON = false;
	private static final boolean GIN_RUMMY_AVAILABLE_AMAZON = false;
	private static final boolean JIGSAW_PUZZLE_AVAILABLE_AMAZON = true;
	private static final boolean MATCH_RESCUE_AVAILABLE_AMAZON = false;
	private static final boolean PYRAMID_AVAILABLE_AMAZON = false;
	private static final boolean SLOTS_AVAILABLE_AMAZON = false;
	private static final boolean TRI_PEAKS_AVAILABLE_AMAZON = true;
	private static final boolean TROPICAL_TREATS_AVAILABLE_AMAZON = false;

	/**
	 * Minimum Android API level for each promoted game, one per game in the flag list above.
	 */
	private static final int CROWN_MIN_SDK_LEVEL = 16;
	private static final int DESTINATION_SOL_MIN_SDK_LEVEL = 18;
	private static final int GIN_RUMMY_MIN_SDK_LEVEL = 14;
	private static final int JIGSAW_PUZZLE_MIN_SDK_LEVEL = 16;
	private static final int MATCH_RESCUE_MIN_SDK_LEVEL = 16;
	private static final int PYRAMID_MIN_SDK_LEVEL = 16;
	private static final int SLOTS_MIN_SDK_LEVEL = 16;
	private static final int TRI_PEAKS_MIN_SDK_LEVEL = 16;
	private static final int TROPICAL_TREATS_MIN_SDK_LEVEL = 22;

	
	/**
	 * The same value that beginMultiplayer passes as a literal when it opens the alias screen, and
	 * that onActivityResult matches.
	 */
	public static final int MULTI_ALIAS_REQUEST = 10101;

	private static final boolean MULTI_ENABLED = true;
	/**
	 * Measured from the latest connection step, since each notification resets
	 * multiConnectTimeStarted. After this the connect retries stop and the progress task gives up.
	 */
	private static final int MULTI_CONNECT_TIMEOUT = 45 * 1000;			// milliseconds
	/**
	 * Delay before reconnecting after a failed connect, while still inside the timeout.
	 */
	private static final int MULTI_CONNECT_RETRY_DELAY = 1000;
	/**
	 * RematchTimerTask runs this long after a match ends or a rematch is requested. If nothing has
	 * moved on, it ends the match as if the opponent had left.
	 */
	private static final int MULTI_REMATCH_TIMEOUT = 45 * 1000;
	/**
	 * TimerTask ends the match as a disconnect when no opponent stats packet has arrived for this
	 * long.
	 */
	private static final int MULTI_STATS_TIMEOUT = 30 * 1000;
	/**
	 * After this much match time the in-match menu offers forfeit, which counts as a loss and asks
	 * about a rematch, instead of a plain disconnect.
	 */
	private static final int MULTI_FORFEIT_THRESHOLD = 29 * 1000;
	/**
	 * Match length of five minutes. The time label counts down from it, and the progress bar uses
	 * it as its maximum.
	 */
	private static final int MULTI_TIME_MAX = 300000;

	// multiplayer variables
	private MWEsServer electroServer;
	/**
	 * Player name, or "." when none is stored. aliasIsEmpty treats null, an empty string and "."
	 * as unset.
	 */
	private String alias;
	private Intent multiAliasConfig;
	private Handler handlerMultiConnect;
	// multiplayer
	private boolean multi;
	private AlertDialog multiAskRematchAlert;
	/**
	 * Guards multiAskUserRematch so the rematch dialog opens once per match. multiResetRematch
	 * clears it.
	 */
	private boolean multiAskedUserRematch;
	private boolean multiConnectFailed;
	private ProgressDialog multiConnectProgress;
	private long multiConnectTimeStarted;
	private boolean multiConnected;
	private boolean multiDealtFirstHand;
	/**
	 * Set by multiDeal. multiConnectProgressTask keeps polling until this is true or the timeout
	 * passes.
	 */
	private boolean multiDealtHand;
	/**
	 * Set once the host has sent the deck, or the joiner has accepted it. A repeated game message
	 * is then ignored.
	 */
	private boolean multiExchangedGameInfo;
	/**
	 * Set when the deal animation ends in match mode. onEsUserUpdate waits for it, and
	 * endMultiplayer clears the cards only if no hand is dealt or this deal has finished.
	 */
	private boolean multiFinishedDealingHand;
	private boolean multiFoundOpponent;
	private int multiLastSentScore;
	// a multiplayer match has ended, so no more hints
	private boolean multiMatchEnded;
	/**
	 * Set when the match deal finishes animating. Until then scores show 0 and touches only toggle
	 * the toolbar.
	 */
	private boolean multiMatchStarted;
	private MWProgressBar multiProgressBar;
	private int multiProgressHeight;
	/**
	 * Record a disconnect or forfeit that arrives during auto-complete. checkGameOver then
	 * confirms the win locally instead of sending a win report.
	 */
	private boolean multiReceivedDisconnectWhileCompleting;
	private boolean multiReceivedForfeitWhileCompleting;
	private boolean multiReceivedRematch;
	/**
	 * confirmMultiWin acts only on the first confirmation in each match.
	 */
	private boolean multiReceivedWinConfirmation;
	private boolean multiSentConfirmRematch;
	/**
	 * Makes multiEndNotify show its dialog only once until beginMultiplayer resets the flag.
	 */
	private boolean multiShowedNotifyEnd;
	private boolean multiShowingMenuForfeit;
	private boolean multiShowingMultiPlayMenu;
	/**
	 * Written when a stats message arrives and read by TimerTask; volatile so the write is seen
	 * there. It is -1 until the first packet, which keeps the stats timeout disarmed.
	 */
	private volatile long multiStatsLastTimeReceived;
	private int multiTheirScore;
	private AlertDialog multiVerifyDisconnectAlert;
	private boolean multiWantRematch;
	
	/**
	 * Ad parameter keys and defaults for cross promotion. initCrossPromo reads the same keys and
	 * defaults written as literals.
	 */
	private final static String ADPARAMS_CROSS_PROMO_ENABLED_KEY = "CrossPromo";
	private final static boolean CROSS_PROMO_ENABLED_DEFAULT = true;

	// the solitaire cross-promotion drawer which can list other apps
	private CrossPromoTray crossPromoTray;
	private final static String ADPARAMS_CROSS_PROMO_TRAY_CONTENTS_KEY = "CrossPromoTray";
	private final static String CROSS_PROMO_TRAY_CONTENTS_DEFAULT = "spider freecell";	// defult games to cross promote
	private final static String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
	private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";
	public MWNativeAdsManager nativeAdsManager;
	private TapdaqCrossPromo tapdaqCrossPromo;

	// the cross-promotion congratulations display
	private final static String ADPARAMS_CROSS_PROMO_CONGRATS_CONTENTS_KEY = "CrossPromoCongrats";
	private final static String CROSS_PROMO_CONGRATS_CONTENTS_DEFAULT = "spider freecell";	// defult games to cross promote

	/**
	 * Drag threshold in pixels, set in onSizeChanged to 3% of the shorter screen side and capped
	 * at 20.
	 */
	private int tolerance;

	/**
	 * Created lazily for Vegas-scoring deals, where one call in four asks the deck for a winning
	 * deal.
	 */
	private Random vegasRand;

	private TextView timeLabel;
	private Waste waste;

    /**
     * The group picked up on ACTION_DOWN and carried through move and up. It is null when the
     * touch hit nothing that can move.
     */
    private CardGroup movingCardGroup = null;

	/**
	 * Shared with every stack, and the stacks push Move records as cards move. incMoves peeks at
	 * the top record, and undo pops it.
	 */
	private Stack<Move> undos;

    /**
     * True while TimerTask is scheduled. startTimer checks it so repeated calls do not post the
     * task twice.
     */
    private boolean timerStarted;
	/**
	 * Set by pauseTimer. resume() then restarts the clock through the delayed resumeTimer instead
	 * of at once.
	 */
	private boolean timerPaused;
	/**
	 * TimeMoves setting. When off, the time and moves labels stay empty.
	 */
	private boolean timeMoves;
	private boolean useAutoHints;

	//the toolbar that holds all the buttons
	private Toolbar toolbar;
	private ViewGroup toolbarLayout;

	//------------------------------------------------------------------------------------------
	//	Animation Fields
	//------------------------------------------------------------------------------------------
	private int undoSound;
    /**
     * scoreSounds has one id per intensity level from 1 to 10. getScoreSoundToPlay uses level
     * minus one and falls back to slot 0.
     */
    private int NUM_SCORE_SOUNDS = 10;
    private int scoreSounds[] = new int[NUM_SCORE_SOUNDS];
    private int victorySound;

	/**
	 * State for the background loader. soundsLoaded covers the classic set, newSoundsLoaded the
	 * richer set, and loadingSounds stops a second loader from starting while one runs.
	 */
	public boolean soundsLoaded = false;
	private boolean newSoundsLoaded = false;
	private boolean loadingSounds = false;

	/**
	 * Two flip sounds that playStockFlipSound alternates between.
	 */
	private final int NUM_STOCK_FLIP_SOUNDS = 2;
	private int stockFlipSounds[] = new int[NUM_STOCK_FLIP_SOUNDS];

	/**
	 * Set by newSettings so the next onSizeChanged does not reload a custom background that
	 * loadSettings has just applied. That onSizeChanged clears it again.
	 */
	private boolean avoidLoadingCustomBackground = false;
	/**
	 * Game time in seconds of the last win, passed to the congratulations screen.
	 */
	private int congratsTime = 0;

	private WinningAnimation winAnim;

	private int winningDeals;
	private int winningReplayedWins;
	private int winningWins;
	private String timeString;
	/**
	 * Whether the last win entered the deal's leaderboard. It is forced false when the draw count
	 * changed during the game.
	 */
	private boolean placedLeaderboard = false;
	/**
	 * Set when a qualifying win was disqualified by a draw-count change. deal clears it.
	 */
	public boolean placedLeaderboardIneligibleNotify = false;
	/**
	 * Personal-best or leaderboard line chosen at a win and passed to the congratulations screen;
	 * empty when nothing applies.
	 */
	private String winText = "";

	/**
	 * Player id taken from Alias_UUID, or from UUID when that is unset. It is sent with reports of
	 * wins on winning deals.
	 */
	private String uuid;

	// set once the daily challenge no-more-moves prompt has been shown
	private boolean shownDailyNoMoreMovesPromptThisDeal = false;

	/**
	 * Allows one end-of-game message at a time. showGameFinishedMessage clears it when it shows a
	 * message and sets it back when none was shown.
	 */
	private boolean	showEndGameFlowMessage = true;
	private Handler endGameMessageHandler = new Handler();

	/**
	 * Cursor for the step-by-step deal. tempnum counts cards placed, layouti is the current row,
	 * layoutk is the tableau within that row, and layoutCount is the next card index.
	 */
	int tempnum = 0;
	int layouti = 0;
	int layoutk = 0;
	int layoutCount = 0;

	/**
	 * Position of each entry in playItems, assigned in build order. They stay -1 until the menu is
	 * first built, and no clicked index can equal -1.
	 */
	private int randomItemIndex = -1;
	private int winningItemIndex = -1;
	private int dailyItemIndex = -1;
	private int multiItemIndex = -1;
	private int replayItemIndex = -1;
	private int cancelItemIndex = -1;

	/**
	 * Each run performs one layoutCards step and reposts itself 13 ms later while handler2 exists.
	 * layoutCards nulls handler2 after the last card, which ends the loop.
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
	 * Polls the multiplayer connection once a second while its dialog is up. It keeps waiting
	 * while no opponent is found and the connection has neither failed nor timed out, or while an
	 * opponent is found but no hand is dealt and time remains. Otherwise it ends multiplayer and
	 * shows a failure alert. Once multi is off or a hand has been dealt, it just dismisses the
	 * dialog.
	 */
	private Runnable multiConnectProgressTask = new Runnable() {
        public void run() {
			if (!terminating) {
	            boolean restartRequired = false;
	            boolean terminateRequired = false;
				long ct = SystemClock.uptimeMillis() - multiConnectTimeStarted;
				if (ct > MULTI_CONNECT_TIMEOUT) {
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
	            	// A retry posts this task again; the give-up path does not, so polling stops.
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

	/**
	 * Posted MULTI_REMATCH_TIMEOUT after a match ends or a rematch is requested. multiStartMatch
	 * and the dialog buttons remove it, so it only fires if nothing progressed.
	 */
	private Runnable RematchTimerTask = new Runnable() {
		public void run() {
			Solitaire.appInstance.runOnUiThread(new Runnable() {
				public void run() {
					if (!terminating) {
						// Still waiting if the rematch question was never asked, its dialog is
						// still open, or the player said yes but the partner has not accepted. In
						// those cases the match ends with the opponent-disconnected notice.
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
        // Runs once a second while a game is live. It first checks the match stats timeout, then
        // refreshes the time label, applies the score's ten-second step and redraws the score,
        // sends match stats every third second, and reposts itself. Once gameOver is seen it
        // unschedules itself and nulls handler.
        public void run() {
			if (!terminating) {
				// If Multiplayer and we have not received new stats in 30 seconds, then end match as disconnect
				if (multi) {
					if (multiMatchEnded) {
						return;
					}
					// Only after the first stats packet (the field starts at -1) can silence end
					// the match.
					if (multiStatsLastTimeReceived > 0) {
						long diffCheck = SystemClock.uptimeMillis() - multiStatsLastTimeReceived;
						if (diffCheck > MULTI_STATS_TIMEOUT) {
							multiEndMatch();
							int stringId = R.string.multi_opponent_disconnected;
							// When this device has no network, report the lost connection instead
							// of blaming the opponent.
							if (!isNetAvail()) {
								stringId = R.string.multi_lost_network;
							}
							multiEndNotify(stringId);
							return;
						}
					}
				}
				// A finished game stops the loop here. A later startTimer builds a new handler.
				if (!gameOver) {
					updateTimeLabel();
				} else {
					try {
						handler.removeCallbacks(TimerTask);
					} catch (Throwable t) {
						// no-op
					}
					handler = null;
					return;
				}

				// While the clock is stopped or paused, gameTimeStarted is 0 and only the label
				// refresh above runs.
				if (gameTimeStarted != 0) {
					long milli = gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted);
					int sec = (int) milli / 1000;
					// For example, 130000 ms played gives sec 130, so score.tenseconds(130) runs;
					// at 125 s nothing happens.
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

	/**
	 * One auto-complete step, reposted every 150 ms. Each run makes at most one move, tried in
	 * this order: waste top card to a foundation, each tableau's last card to a foundation, waste
	 * top card onto a tableau, a stock flip, then a waste recycle. When none applies, it repaints
	 * the foundations, checks for the win and stops itself.
	 */
	private Runnable cleanupTask = new Runnable() {
		public void run() {
			// Returns without reposting when terminating or once a match has ended, which stops
			// the loop.
			if (terminating || (multi && multiMatchEnded)) {
			    return;
            }

			if (completing) {
	 			// If the app pauses mid-way with cards still out, abandon auto-complete.
	 			// autoCompleteAsked is cleared too, so the offer can return later.
	 			if (Solitaire.isPaused() && !isGameOver()) {
	 				completing = autoCompleteAsked = false;
					return;
	 			}
				// Reposted before any move is tried, so each early return below still leaves the
				// next step scheduled.
				cleanupHandler.postDelayed(cleanupTask, 150);

				if (waste.size() > 0 && cleanupTryMoveToFoundation(waste.getLastCard())) {
					return;
				}
				for (int x = 0; x < TABLEAU_COUNT; x++) {
					if (cleanupTryMoveToFoundation(tableaus[x].getLastCard())) {
						return;
					}
				}
				// The waste card goes onto the first tableau that accepts it.
				if (waste.size() > 0) {
				    CardGroup wasteCardGroup = new CardGroup(waste.getLastCard());
					for (int x = 0; x < TABLEAU_COUNT; x++) {
						if (tableaus[x].add(wasteCardGroup,true)) {
							incMoves();
							return;
						}
					}
				}
				// Flipping and recycling are moves too: the next runs retry the new waste card.
				if (stock.size() > 0) {
					flipStockCard();
					return;
				}
				if (waste.size() > 0) {
					recycleWasteCards();
					return;
				}

				for (int x = 0; x < FOUND_COUNT; x++) {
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

	private Runnable cleanupSoundTask = new Runnable() {
		// While completing, plays a score sound at rising intensity every SCORE_SOUND_DURATION.
		// Once new sounds reach maximum intensity it waits HARP_SOUND_DURATION instead. When
		// completing turns false the task stops reposting.
		public void run() {
			if (completing) {
				long soundDelayInterval = SCORE_SOUND_DURATION;
				incrementCelebrationIntensityLevel();
				playScoreSound(true);
				if (MWView.useNewSounds && celebrationIntensityLevel == MAX_CELEBRATION_INTENSITY) {
					soundDelayInterval = HARP_SOUND_DURATION;
				}
				cleanupHandler.postDelayed(this, soundDelayInterval);
			}
		}
	};

 	// Hint Timer & Post-hint Timer
 	private long debugLastHintTime = 0;
	private Runnable HintTimerTask = new Runnable() {
        // Advances manual hints. It removes the overlay of the hint just shown (at hintNum - 1),
        // then shows the next hint. When all hints have been shown, it ends hint mode and restarts
        // the auto-hint timer. animationFinished posts this task 650 ms after a hint card finishes
        // moving.
        public void run() {
			if (!terminating && hintMoves != null) {
				if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
					HintMove phm = hintMoves.get(hintNum - 1);
					phm.remove(main);
				}

				// hintNum has passed the last hint, so the sequence is over.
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
        // Fades the hint label out after the delay set by setHintTextLength.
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
			// With auto hints off this does nothing, and it is not reposted until
			// resetAutoHintTimer runs again. It also skips while any hint shows or the game is not
			// in a playable state.
			if (useAutoHints) {
				if (autoHintsActive || hintsActive || gameOver || dealing || completing || Solitaire.isPaused()) {
				    return;
                }
				try {
					if (Solitaire.appInstance != null && Solitaire.appInstance.adControl != null) {
						// if ad has happened recently, postpone starting auto hints
						int timeSinceLast = (int) (SystemClock.uptimeMillis() - Solitaire.appInstance.adControl.getLastAdTime());
						if (timeSinceLast < AUTO_HINT_DELAY) {
							long delay = AUTO_HINT_DELAY - timeSinceLast;
							autoHintsHandler.postDelayed(AutoHintStartTask, delay);
							return;
						}
					}

					// findAllMoves adds into hintMoves, so old entries are cleared first. With no
					// moves, the no-more-moves text shows only when checkForNoMoreMovesPrompt
					// returns true.
					hintMoves.clear();
					findAllMoves(false);
					if (hintMoves.size() > 0) {
						hintMoves.get(0).animateGlowOnly(true);
					} else {
						if (checkForNoMoreMovesPrompt()) {
							showNoMoves();
						}
					}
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
    /**
     * Range limits for celebrations; generateParticleBurst and makeGlowBehindCard pass the same
     * numbers as literals.
     */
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

    /**
     * Orientation setting: 0 auto, 1 portrait, 2 landscape. It starts at -1, so the first
     * loadSettings always sees a change and applies it.
     */
    public int orientation = -1;

	/**
	 * Only creates the view. setMain must run before any other method, because it builds every
	 * stack, label and handler.
	 */
	public MWView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Label prefixes that the moves, time and score labels put in front of their numbers.
	 */
	private void loadStrings() {
		moveString = resources.getString(R.string.movesLabel);
		timeString = resources.getString(R.string.timeLabel);
		scoreString = resources.getString(R.string.scoreLabel);
	}

    /**
     * Static and uses the density from the latest setMain; labelTextSize relies on it.
     */
    private static float convertToDp(float px) {
        return px / density;
    }

    private int convertToPixel(float dp) {
        return Math.round(density * dp);
    }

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
		// For example, densityDpi 480 gives a density of 3.0.
		density = (float) ((float) dpi / 160.0);
		mw = metrics.widthPixels;
		mh = metrics.heightPixels;

		resources = context.getResources();
		loadStrings();
		score = new Score(activity);

		// load game settings and create the stats object
		soundPool = new SoundPool(MAX_SOUND_STREAMS, AudioManager.STREAM_MUSIC, 0);
		loadSettings();
		DailyCalendar.loadSettings();

		// Reads alias and player id before Statistics and the winning-deal reports need them.
		aliasChanged();
		stats = new Statistics(Solitaire.settings);
		stats.setSounds(sounds);

		timerStarted = false;
		// Stays true unless loadGame restores a saved game.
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
		// 13 slots indexed by the TABLEAU, FOUNDATION, STOCK and WASTE constants.
		allStacks = new CardStack[13];

		foundations = new Foundation[FOUND_COUNT];
		for (int i = 0; i < FOUND_COUNT; i++) {
			// Each stack receives the shared undos stack, so its moves are recorded there.
			foundations[i] = new Foundation(context, imageManager, FOUNDATION + i, undos);
			allStacks[FOUNDATION + i] = foundations[i];
			main.addView(foundations[i]);
		}
		tableaus = new Tableau[TABLEAU_COUNT];
		for (int i = 0; i < TABLEAU_COUNT; i++) {
			tableaus[i] = new Tableau(context, imageManager, TABLEAU + i, undos);
			allStacks[TABLEAU + i] = tableaus[i];
			main.addView(tableaus[i]);
		}

		stock = new Stock(context, imageManager, STOCK, undos);
		allStacks[STOCK] = stock;
		main.addView(stock);

		// The waste is stored in allStacks but is not added to main here, unlike the other stacks.
		waste = new Waste(context, imageManager, WASTE, undos);
		allStacks[WASTE] = waste;

		// Cards are added after every stack, so they are drawn above them.
		for (int i = 0; i < 52; i++)
			main.addView(cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));

		// find and format score labels
		movesLabel = (TextView) main.findViewById(R.id.moves);
		timeLabel = (TextView) main.findViewById(R.id.time);
		scoreLabel = (TextView) main.findViewById(R.id.score);
		msgLabel = (TextView) main.findViewById(R.id.msg);
		hintLabel = (TextView) main.findViewById(R.id.hint);

		// All labels scale from one base size: the message is 1.4 times it and the hint 1.2 times
		// it.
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
		// Shadow sizes scale with the density reported by Solitaire; this local variable shadows
		// the static field. At 2.0 the radius is 1.5 and the offsets 2.5.
		float r = 0.75f * density;
		float dx = 1.25f * density;
		float dy = 1.25f * density;
		int c = Color.argb(255, 0, 0, 0);
		movesLabel.setShadowLayer(r, dx, dy, c);
		timeLabel.setShadowLayer(r, dx, dy, c);
		scoreLabel.setShadowLayer(r, dx, dy, c);

		// Must run before the tray check below, which asks CrossPromo for its tray buttons.
		initCrossPromo();
		
		// The alternate promo source, when enabled, calls back once its icons are ready, so the
		// tray refreshes on its next show and the badge check runs again.
		tapdaqCrossPromo = new TapdaqCrossPromo();
		if (tapdaqCrossPromo.shouldUseTapdaqCrossPromo()) {
			tapdaqCrossPromo.initTapdaqCrossPromo("YOUR_TAPDAQ_APP_ID",	// AppID
					"YOUR_TAPDAQ_TRAY_ID",  // TrayID
					new Runnable() {
				@Override
				public void run() {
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
		
		// The tray exists only when promotion is on and has at least one tray entry. Other code
		// checks crossPromoTray for null.
		if (CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
			crossPromoTray = new CrossPromoTray(main);
			showCrossPromoBadge();
		}

		// when resuming a winning deal or a daily challenge, show the matching toolbar button
		if (deck.playingAWinner) {
			// A restored daily shows the daily button, and a restored winning deal shows the
			// winning button except in Vegas scoring.
			if (deck.isPlayingDailyChallenge()) {
				toolbar.showDailyButton();
			} else if (Score.getScoring() != 2)
				toolbar.showWinningButton();
		}

		// Failures creating the match progress bar are swallowed so setup continues.
		try {
			multiProgressBar = new MWProgressBar(context);
			multiProgressBar.setMax(MULTI_TIME_MAX);
			multiProgressBar.setVisibility(View.GONE);
			main.addView(multiProgressBar);
			layoutMultiScore();
		} catch (Throwable t) {

		}
		// load game and get the timer running
		loadGame();
		// A restored game with time on the clock starts counting again after the
		// RESUME_TIMER_DELAY pause.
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
			// On a first run with nothing saved, the what's-new prompt is marked as seen and the
			// introductory deal is posted once; the dealFTUE flag keeps it from repeating.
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

		// With no game, the play button flashes to invite a deal.
		if (gameOver)
			toolbar.startFlashingPlayButton();
		
		// Every session starts celebrations from the lowest level.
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
	 * Uses a software layer on TV devices and a hardware layer elsewhere, then records whether
	 * acceleration is actually active. Errors setting the layer are ignored.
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
	 * Sends the session's deal and win counters as two analytics events and zeroes them. A set
	 * whose counters are all zero is not sent. For example, 3 random deals and 1 winning deal send
	 * GStart with R=3, W=1, Z=0.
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
	 * Base label size in dp: 5% of the shorter screen side (4.5% for Portuguese), at most 23. For
	 * example, a shorter side of 1080 px at density 3.0 is 360 dp, which gives 18 dp.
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

	/**
	 * Lets server callbacks set the centre message through the UI thread. It is skipped once
	 * terminating.
	 */
	private void setMsgOnUIThread(final String s) {
		Solitaire.appInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!terminating)
					setMsg(s);
			}
		});
	}

	/**
	 * Centres the message. In landscape the width shrinks by two card widths plus 20 dp so the
	 * text clears the side columns. For example, mw 1920, card 150 px and density 3 give a width
	 * of 1560 and x of 180.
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
	 * Small screens are left in whatever orientation the activity already has.
	 */
	private void setOrientation() {
		if (!Solitaire.smallScreen && activity != null)
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));
	}

	/**
	 * Reapplies the orientation only when the activity's requested orientation differs from the
	 * setting.
	 */
	private void verifyOrientationIsSet() {
		if (Solitaire.appInstance != null
				&& Solitaire.appInstance.getRequestedOrientation() != getDesiredOrientationFlags(orientation))
			setOrientation();
	}

	/**
	 * Settings 1 and 2 select sensor portrait or sensor landscape. Any other value allows every
	 * sensor orientation.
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
		// Reads every preference into fields. Both setMain and newSettings call it, so it must
		// cope with imageManager and the labels not existing yet.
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

		// A change of draw count is held back during a match and in Vegas scoring. deal reads the
		// preference again at the next deal anyway.
		if (drawThree != newDrawThree) {
			if (multi)
				Log.d("SolitaireMulti", "changed draw3 during multiplayer game");
			else if (Score.getScoring() != 2)
				drawThree = newDrawThree;
		}

		score.setScoring(Solitaire.settings.getInt("Score", 1));
		score.setVegasCumulative(Solitaire.settings.getBoolean("VegasCumulative", false));
		timeMoves = Solitaire.settings.getBoolean("TimeMoves", true);

		// Only a changed orientation calls setRequestedOrientation.
		int oldOrientation = orientation;
		orientation = Solitaire.settings.getInt("Orientation", 0);

		if (orientation != oldOrientation) {
			setOrientation();
		}

		// During setMain imageManager is still null, so only the index is stored, and the
		// ImageManager constructor takes it there.
		if (Solitaire.settings.getInt("Background", 0) != backgroundIndex
				|| Solitaire.settings.getInt("Background", 0) == 3) {
			backgroundIndex = Solitaire.settings.getInt("Background", 0);
			if (imageManager != null) {
				imageManager.setBackground(backgroundIndex, mw, mh);
				updateBackground();
			}
		}

		// The deck swaps its card-back images as soon as the selection changes.
		if (Solitaire.settings.getInt("CardBacks", 0) != cardBackIndex
				|| Solitaire.settings.getInt("CardBacks", 0) == 999) {
			cardBackIndex = Solitaire.settings.getInt("CardBacks", 0);
			if (imageManager != null) {
				imageManager.setCardBacks(cardBackIndex);
				deck.changeCardBack(imageManager);
			}
		}

		// Turning TimeMoves off blanks the labels immediately.
		if (!timeMoves) {
			if (timeLabel != null)
				timeLabel.setText("");
			if (movesLabel != null)
				movesLabel.setText("");
		}

		Solitaire.congratsOff = Solitaire.settings.getBoolean("Congrats", false);
	}

	/**
	 * Applies settings changed in the settings screen. avoidLoadingCustomBackground stops the next
	 * resize from reloading the background that loadSettings just set.
	 */
	public void newSettings() {
		loadSettings();
		avoidLoadingCustomBackground = true;
		deck.refreshWinDeal();
		toolbar.setSounds(sounds);
		stats.setSounds(sounds);

		// Vegas scoring has no winning deals, so the button goes away.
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

	/**
	 * Re-runs the full layout at the current size.
	 */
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
	 * Sizes five buttons in a centred row just above the bottom edge. Each is 1/16 of the width in
	 * landscape or 1/10 in portrait, adjusted so the row spans 1.9 to 2.5 inches, and never wider
	 * than the screen. For example, mw 1080 at 480 dpi in portrait gives w 108, a 1.125 inch row,
	 * so w becomes 182; the row of 910 fits, and h is 146.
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
	 * Buttons are added to main in the order stop, pause, play, forward, fast forward, and
	 * positioned left to right in that order. Play starts highlighted.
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
					// When stepOne succeeds, the pause button turns into a highlighted single-step
					// button.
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
			solPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each speed button sets its speed, restarts playback, and highlights itself
					// after resetting the others.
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

			// Stacks are already laid out by now, so the buttons go above them at the bottom.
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
     * Stops playback, removes the controls (which also offers the replay menu) and clears the
     * table.
     */
    public void stopSolutionPlayer() {
        if (solutionPlayer != null) {
            solutionPlayer.stop();
            solutionComplete();
            clearCards();
        }
    }

	public boolean playingSolution() {
		return solutionPlayer != null;
	}

    /**
     * Runs only when not auto-completing and the deck has a solution. An unfinished game is
     * recorded as lost before gameOver is set, and the cards are laid out again in deal order for
     * the player to drive.
     */
    public void playSolution() {
        if ((!completing) && (deck.solutionReady())) {

            toolbar.hide(false); // hide the toolbar

            // clean any strategy victory messages
            msgLabel.setText("");

            clearCards();

            // dealing blocks touches until animationFinished has seen all 52 layout animations.
            dealing = true;

            layoutCardsForSolution();
            if (!gameOver) {

                statsGameLost();

                gameOver = true;
            }

            // The player moves cards through allStacks, the same stacks the game uses.
            solutionPlayer = new SolutionPlayer(this, deck, allStacks);
            setupSolutionControls();

            solutionPlayer.start();

            // log KPI
            Map<String, String> params = new HashMap<String, String>();
            params.put("dealType", (this.deck.isPlayingDailyChallenge() ? "daily" : "winning"));
            params.put("drawType", (this.drawThree ? "draw3" : "draw1"));
            Solitaire.logEvent("SMHTW", params, true);
        }
    }

    /**
     * Removes the player and its buttons, restores the toolbar, then either returns to the win
     * flow or offers a new game or a replay.
     */
    public void solutionComplete() {
        if (solutionPlayer != null) {
            solutionPlayer = null;

            // remove the controls
            main.removeView(solStop);
            main.removeView(solPause);
            main.removeView(solPlay);
            main.removeView(solFwd);
            main.removeView(solFastFwd);

            // clear the references
            solStop = null;
            solPause = null;
            solPlay = null;
            solFwd = null;
            solFastFwd = null;
            // A daily win with the crown animation pending goes back to that flow instead of the
            // replay menu.
            toggleToolbarAndMultiScore();

            //if daily
            if (deck.isPlayingDailyChallenge() && Solitaire.appInstance != null && Solitaire.appInstance.showCrownGetAnimation)
                Solitaire.appInstance.onWinGameFlowFinished();
            else
                solutionReplay();
        }
    }

    /**
     * Offers a new game, which opens the deal menu, or a replay of the same deal.
     */
    private void solutionReplay() {
        try {
            // setup the new game / replay options
            replayItems = new CharSequence[2];
            replayItems[0] = resources.getString(R.string.solu_replay_new_game);
            replayItems[1] = resources.getString(R.string.solu_replay);

            final CharSequence[] items = replayItems;
            AlertDialog.Builder builder = new AlertDialog.Builder(Solitaire.appInstance);
            builder.setTitle(deck.isPlayingDailyChallenge() ? R.string.solu_replay_title_daily : R.string.solu_replay_title);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0: //new game
                            clearCards();
                            askDealType();
                            break;
                        case 1: // replay
                            replay = true;
                            deal(false);
                            break;
                    }
                }
            });
            AlertDialog solutionReplayDialog = builder.create();
            Shared.showDialog(solutionReplayDialog);

        } catch (Throwable p) {
            Log.e("Solitaire", "Exception", p);
        }

    }

    /**
     * Checks a loaded game. Each non-empty tableau's last card is forced face up. Then, walking
     * from the last card toward the first, once a face-down card appears no earlier card may be
     * face up. It returns false on a null last card or a break in that order, and loadGame then
     * discards the save.
     */
    public boolean checkGame() {
        Card c = null;
        boolean hitHiddenCards;

        for (int i = 0; i < TABLEAU_COUNT; i++) {
            if (tableaus[i].size() > 0) {
                c = tableaus[i].getLastCard();
                if (c == null) {
                    Log.d("checkGame", "null tableau card");
                    return false;
                }
                if (c.getShowFront() == false)
                    c.setShowFront(true);
                hitHiddenCards = false;
                for (int j = tableaus[i].size() - 1; j >= 0; j--) {
                    if (tableaus[i].get(j).getShowFront() && hitHiddenCards) {
                        Log.d("checkGame", "hidden card on top of face up card");
                        return false;
                    }
                    if (tableaus[i].get(j).getShowFront() == false)
                        hitHiddenCards = true;
                }
            }
        }
        return true;
    }

    /**
     * Errors are swallowed, because this only runs on the failure paths of loadGame.
     */
    private void deleteSaveGame(GameDB gameDB) {
        try {
            gameDB.deleteSaveGame();
            gameDB.deleteUndos();
            clearCards();
        } catch (Throwable e) {
        }
    }

    /**
     * Restores the saved game. The 52 card records order the deck, each of the 13 stacks is filled
     * from its stored card indexes, undos are reloaded, and checkGame validates the result. Any
     * missing, short or failing step deletes the save and leaves gameOver true. On success,
     * preferences restore the moves, time, draw mode and stock-cycle state.
     */
    public void loadGame() {
        GameDB gameDB = new GameDB(context);
        gameDB.open();
        // A freshly created database means a new install, so the first deal skips its ad.
        if (GameDB.newDB)
            skipFirstAd = true;

        ArrayList<SaveGameCard> scards = gameDB.loadGame();
        // With no valid save, the labels that were showing at the last save are redrawn, so a
        // finished game's final values stay visible.
        if (scards == null || scards.size() != 52) {
            deleteSaveGame(gameDB);
            gameDB.close();
            boolean showScore = Solitaire.settings.getBoolean("WasScoreLabelShowing", false);
            if (showScore)
                updateScoreLabel();
            boolean showTime = Solitaire.settings.getBoolean("WasTimeLabelShowing", false);
            if (showTime) {
                gameTimeElapsed = Solitaire.settings.getLong("Elapsed", 0);
                updateTimeLabel();
            }
            boolean showMoves = Solitaire.settings.getBoolean("WasMovesLabelShowing", false);
            if (showMoves) {
                moves = Solitaire.settings.getInt("Moves", 0);
                updateMovesLabel();
            }
            gameOver = true;
            return;
        }
        try {
            deck.orderCards(scards);
        } catch (Throwable e) {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
            return;
        }
        // Held true while cards are put back, and lowered again on every exit path.
        Score.loadingGame = true;
        int[] indexes;
        for (int i = 0; i < 13; i++) {
            try {
                indexes = gameDB.getCardIndexesForStack(i);
            } catch (Throwable e) {
                deleteSaveGame(gameDB);
                gameDB.close();
                gameOver = true;
                Score.loadingGame = false;
                return;
            }

            // A stack with no stored cards stays empty but is still repainted.
            if (indexes != null)
                for (int idx : indexes)
                    allStacks[i].add(cards[idx]);

            allStacks[i].repaint();
        }
        Score.loadingGame = false;

        loadUndos(gameDB);

        //check game for correctness
        if (!checkGame()) {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
            return;
        }

        gameDB.close();

        moves = Solitaire.settings.getInt("Moves", 0);
        gameTimeElapsed = Solitaire.settings.getLong("Elapsed", 0);
        // The clock stays stopped here; setMain restarts it when the elapsed time is above zero.
        gameTimeStarted = 0;
        replayed = Solitaire.settings.getBoolean("Replay", replayed);
        boolean prefDrawThree = Solitaire.settings.getBoolean("DrawThree", false);
        // CurrDrawThree keeps the draw mode the saved game was dealt with, falling back to the
        // preference.
        drawThree = Solitaire.settings.getBoolean("CurrDrawThree", prefDrawThree);
        drawThreeChanged = Solitaire.settings.getBoolean("CurrDrawThreeChanged", false);
        cycleStartWasteSize = Solitaire.settings.getInt("CycleStartWasteSize", 0);
        seenValidMove = Solitaire.settings.getBoolean("SeenValidMove", false);
        cycledThroughEntireStock = Solitaire.settings.getBoolean("CycledThroughEntireStock", false);
        if (timeMoves) {
            if (moves > LABEL_OVERFLOW_LIMIT)
                 movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
            else movesLabel.setText(moveString + " " + moves);
            updateTimeLabel();
        }
        else movesLabel.setText(""); // no moves or time label in Solitaire
        score.gameInProgress = true;
        updateScoreLabel();
        // A restored daily starts fetching server time and counts as a DAILY deal for transition
        // logging.
        if (deck.isPlayingDailyChallenge()) {
            DailyCalendar.startRequestingServerTime(false);
            prevDealShuffle = ShuffleType.DAILY;
        }
        deck.show();
        gameOver = false;
    }

    // add the saved undos to the Stack
    private void loadUndos(GameDB gameDB) {
        // Pushed in stored order, so the last record ends on top; saveUndos writes records oldest
        // first to match.
        ArrayList<Move> moves = gameDB.loadUndos();
        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    /**
     * Does nothing in a match, so the match clock keeps running. Otherwise it stops hints, pauses
     * solution playback, closes the deal menu so resume can reopen it, and adds the running time
     * to gameTimeElapsed so time away is not counted.
     */
    public void pause() {

        if (!multi) {
            stopHintsIfActive();
            if (solutionPlayer != null) {
                solutionPlayer.stop();
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xff1e90ff); //highlight pause button

            }
            if (isDealAlertShowing()) {
                askAlert.dismiss();
                reopenDealMenu = true;
            }
            stopTimer();
            paused = true;
            // For example, elapsed 40000 ms plus 20000 ms since the clock started gives 60000, and
            // the clock is marked stopped.
            if ((gameOver == false) && (gameTimeStarted != 0)) {
                gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
                gameTimeStarted = 0;
            }
        }
    }

    /**
     * Clears hints and restarts the auto-hint wait in every mode. Then, for a paused single-player
     * game that has time on the clock, it restarts TimerTask.
     */
    public void resume() {

        stopHintsIfActive();
        resetAutoHintTimer();
        if (!multi && paused) {
            paused = false;
            // A game with no elapsed time has not started its clock yet; the first move starts it.
            if ((gameOver == false) && (gameTimeElapsed > 0)) {

                // A clock that a dialog had paused restarts after the resume delay; otherwise it
                // counts from now.
                if (timerPaused) {
                    gameTimeStarted = 0; // the timer is paused
                    resumeTimer();
                } else {
                    gameTimeStarted = SystemClock.uptimeMillis();
                }
                startTimer();
            }
            if (reopenDealMenu) {
                reopenDealMenu = false;
                askDealType();
            }
            // start flashing the buttons
            if (toolbar != null) {
                toolbar.startFlashingButtons();
            }
        }
    }

    /**
     * Writes counters and flags with commit and returns false if anything threw. saveGame retries
     * once when it gets false.
     */
    public boolean saveGamePrefs() {
        boolean result = false;
        try {
            SharedPreferences.Editor editor = Solitaire.settings.edit();
            editor.putInt("Moves", moves);
            editor.putLong("Elapsed", gameTimeElapsed);
            editor.putBoolean("CurrDrawThree", drawThree);
            editor.putBoolean("CurrDrawThreeChanged", drawThreeChanged);
            editor.putInt("CycleStartWasteSize", cycleStartWasteSize);
            editor.putBoolean("SeenValidMove", seenValidMove);
            editor.putBoolean("CycledThroughEntireStock", cycledThroughEntireStock);
            editor.putBoolean("Replay", replayed);

            // Label visibility is saved so loadGame can redraw the labels even when no game was
            // saved.
            editor.putBoolean("WasScoreLabelShowing", checkTextViewVisibility(scoreLabel));
            editor.putBoolean("WasTimeLabelShowing", checkTextViewVisibility(timeLabel));
            editor.putBoolean("WasMovesLabelShowing", checkTextViewVisibility(movesLabel));

            editor.commit();
            result = true;
        } catch (Throwable e) {

        }

        return result;
    }

    /**
     * A label counts as showing only if it exists, has text and is VISIBLE.
     */
    private boolean checkTextViewVisibility(TextView textView) {
        if (textView == null) return false;
        if (textView.getText() == null) return false;
        if (textView.getText().length() <= 0) return false;
        return textView.getVisibility() == View.VISIBLE;
    }

    /**
     * Stores the game as 52 records of card, stack index, position and face. During a deal, cards
     * are recorded at their final deal positions from the three tables, with cards 28 to 51 going
     * to the stock. A finished game deletes the save instead.
     */
    public void saveGame() {
        if (score != null)
            score.saveScore();

        // Skipped after terminate, which nulls the cards.
        if ((cards == null) || (cards[0] == null))
            return;
        if (deck != null)
            deck.save();
        ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(52);
        int stackIndex;
        int cardIndexInStack;
        int cardIndex = 0;
        boolean front = false;
        GameDB gameDB = new GameDB(context);
        gameDB.open();
        // A finished game only keeps its preferences, so the next launch starts with no game.
        if (gameOver) {
            gameDB.deleteSaveGame();
            gameDB.deleteUndos();
            gameDB.close();
            saveGamePrefs();
        }
        else {
            if (gameDB.beginTransaction()) {
                for (Card c : cards) {
                    // A card with no stack ends the loop early. The list is then shorter than 52
                    // and the save is deleted below.
                    if (!dealing) {
                        if (c.getStack() == null) break;
                        stackIndex = c.getStack().getIndex();
                        cardIndexInStack = c.getStackIndex();
                        front = c.getShowFront();
                    } else {
                        if (cardIndex < 28) {
                            stackIndex = MWView.CARD_INDEX_TO_STACK_INDEX[cardIndex];
                            cardIndexInStack = MWView.CARD_INDEX_TO_CARD_IN_STACK_INDEX[cardIndex];
                            front = (MWView.CARD_INDEX_FRONT_SHOWING[cardIndex] == 1) ? true : false;
                        } else {
                            stackIndex = STOCK;
                            // For example, card 28 gets stock position 23 and card 51 position 0.
                            cardIndexInStack = 52 - cardIndex - 1;
                            front = false;
                        }
                    }
                    scards.add(new SaveGameCard(cardIndex, c.getSuit(), c.getRank(), stackIndex, cardIndexInStack, front ? 1 : 0));
                    cardIndex++;
                }
                if (scards.size() == 52) {
                    gameDB.saveGame(scards);
                    saveUndos(gameDB);
                } else {
                    gameDB.deleteSaveGame();
                    gameDB.deleteUndos();
                }
                gameDB.endTransaction();
                gameDB.close();

                // Preferences are written after the database transaction closes, with one retry.
                if (!saveGamePrefs()) {   // if failed, try again.
                    saveGamePrefs();
                }
            } else {
                gameDB.close();
            }
        }
    }

    /**
     * Pops the whole stack into a list, oldest first, saves it, then pushes every record back in
     * the same order, so the stack in memory ends unchanged.
     */
    private void saveUndos(GameDB gameDB) {
        Move m;
        if ((undos == null) || (undos.empty())) {
            gameDB.deleteUndos();
            return;
        }
        ArrayList<Move> u = new ArrayList<Move>();
        while (!undos.empty()) {
            m = undos.pop();
            u.add(0, m);
        }
        gameDB.saveUndos(u);
        for (Move m2 : u) {
            undos.push(m2);
        }
    }

    /**
     * Empties every stack and hides the deck. Once the game is over and no deal is running, the
     * play button flashes.
     */
    public void clearCards() {
        if (terminating) return;

        try {
            for (int i = 0; i < FOUND_COUNT; i++) {
                foundations[i].clear();
            }
            for (int i = 0; i < TABLEAU_COUNT; i++)
                tableaus[i].clear();
            waste.clear();
            stock.clear();
            deck.hide();
            if (gameOver && !dealing)
                toolbar.startFlashingPlayButton();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * True when the flag is set or all four foundations hold 13 cards. checkGameOver relies on the
     * second test to detect a win.
     */
    public boolean isGameOver() {
        if (gameOver == true)
            return true;
        for (Foundation f : foundations) {
            if (f.size() != 13)
                return false;
        }
        return true;
    }

    /**
     * The final updateTimeLabel shows the finished time.
     */
    private void setGameOver() {
        stopTimer();
        gameOver = true;
        updateTimeLabel();
    }

    public boolean isGameDealt() {
        return !gameOver;
    }

    /**
     * Reverses the top move. Score bookkeeping runs only when incMoves(true) counts the undo. A
     * card flip is stored as its own same-stack record above the move that exposed the card, so
     * the flip is undone first and the move beneath it is popped as well. If a stack holds fewer
     * cards than the record says, the whole history is cleared.
     */
    public void undo() {


        // No undo while dealing, auto-completing, after the game ends or after a match ends.
        if (gameOver || completing || dealing || (multi && multiMatchEnded))
            return;

        stopHintsIfActive();

        if (playingSolution())
            return;

        if (!isGameOver() && (undos != null) && (!undos.empty())) {
            if (autoCompleteAsked) {
                toolbar.removeAutoComplete();
                autoCompleteAsked = false;
            }

            playUndoSound();
            // An undo on a stopped clock restarts it with no delay.
            if ((gameTimeStarted == 0) && (!gameOver)) {
                startTimer();
                resumeTimer(false);
            }

            // Counted before the pop, because incMoves looks at the record on top.
            boolean moveWasCounted = incMoves(true);

            Move move = undos.pop();

            if (moveWasCounted) {
                stats.incUndos();

                // Undoing the draw that emptied the stock returns the pass penalty and removes the
                // red X.
                if ((move.toStack == WASTE) && (move.fromStack == STOCK) && (stock.size() == 0)) {
                    score.undoThru(); // add back loss
                    stock.noRedX();
                }

                if ((move.toStack < FOUNDATION) && (move.fromStack == WASTE))
                    Score.undoFromTableau();

                // Each counted undo restores the score that the original move changed.
                score.undo(); // add back loss
            }

            if (move.toStack == move.fromStack) // this was a card flip
            {
                if (allStacks[move.toStack].size() == 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                } else if (undos.empty()) {
                    Log.d("undo", "corrupted undos,missing undo after card flip");
                    return;
                } else {
                    allStacks[move.toStack].unflipCard();
                    move = undos.pop();
                }
            }

            // For example, a 3-card move to a tableau now holding 10 cards takes positions 7, 8
            // and 9, in order, back to fromStack.
            int ssize = allStacks[move.toStack].size();
            if (ssize < move.count) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
            } else {
                ArrayList<Card> cardsToMove = new ArrayList<Card>(ssize);
                for (int i = 0; i < move.count; i++) {
                    cardsToMove.add(0, allStacks[move.toStack].get(ssize - 1 - i));
                }
                if ((move.count == 1) || (move.fromStack == STOCK)) {
                    allStacks[move.fromStack].undoAdd(cardsToMove);
                } else {
                    allStacks[move.fromStack].undoAdd(cardsToMove);
                }
                if ((move.toStack >= FOUNDATION) && (move.toStack < STOCK)) // from foundation.
                {
                    decrementCelebrationIntensityLevel();
                }
                Solitaire.logEvent("ToolbarUndo");
            }
        }

    }

    /**
     * True only while the deal menu dialog is on screen.
     */
    public boolean isDealAlertShowing() {
        if ((askAlert == null) || (!askAlert.isShowing()))
            return false;
        return true;
    }

    /**
     * Ask the user what kind of deal they want to play. Either single or multiplayer.
     */
    public void askDealType() {
        // Refuses while terminating, without an activity, while the menu is already up, or while
        // dealing or auto-completing.
        if (terminating || Solitaire.appInstance == null
                || isDealAlertShowing() || dealing || completing) {
            return;
        }

        // A touch that opens the menu also cancels any pending ad display.
        Solitaire.appInstance.adDisplayHandler
                .onTouchCheckCancelAdShowing();

        // Built once in an array of 8, then trimmed to the six entries filled so the dialog shows
        // no empty rows.
        if (playItems == null) {
            int currIndex = 0;
            playItems = new CharSequence[8];
            randomItemIndex = currIndex++;
            playItems[randomItemIndex] = resources.getString(R.string.menu_deal);
            winningItemIndex = currIndex++;
            playItems[winningItemIndex] = resources.getString(R.string.menu_win);
            dailyItemIndex = currIndex++;
            playItems[dailyItemIndex] = resources.getString(R.string.menu_daily_challenge);
            multiItemIndex = currIndex++;
            playItems[multiItemIndex] = resources.getString(R.string.menu_multiplayer);
            replayItemIndex = currIndex++;
            playItems[replayItemIndex] = resources.getString(R.string.menu_replay);
            cancelItemIndex = currIndex++;
            playItems[cancelItemIndex] = resources.getString(R.string.cancel);
            CharSequence[] tempPlayItems = playItems;
            playItems = new CharSequence[currIndex];
            System.arraycopy(tempPlayItems, 0, playItems, 0, currIndex);
        }

        if (playItemsMulti == null) {
            playItemsMulti = new CharSequence[2];
            playItemsMulti[1] = resources.getString(R.string.cancel);
        }

        CharSequence[] pi;
        if (!multi) {
            pi = playItems;
        } else {
            // For example, 40 s after the match clock started, the first entry reads forfeit; at
            // 20 s it reads disconnect.
            multiShowingMenuForfeit = multiMatchStarted && !multiMatchEnded
                    && (SystemClock.uptimeMillis() - gameTimeStarted) > MULTI_FORFEIT_THRESHOLD;
            playItemsMulti[0] = resources.getString((multiShowingMenuForfeit) ? R.string.multi_menu_forfeit : R.string.multi_menu_disconnect);
            pi = playItemsMulti;
        }
        // Remembered so that, if multi turned off before the click, a click on a menu built for
        // match mode is ignored.
        multiShowingMultiPlayMenu = multi;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                Solitaire.appInstance);
        if (!multi) {
            builder.setTitle(R.string.dealtype);
        } else {
            builder.setTitle(R.string.app_name);
        }

        builder.setItems(pi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (multi) {
                    switch (item) {
                        case 0:
                            multiVerifyDisconnectAlert = new AlertDialog.Builder(
                                    Solitaire.appInstance)
                                    .setMessage(
                                            resources
                                                    .getString(R.string.multi_verify_forfeit))
                                    .setTitle(
                                            resources
                                                    .getString(R.string.app_name))
                                    .setCancelable(true)
                                    .setPositiveButton(
                                            R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    // Both choices end the match and record a loss.
                                                    // Forfeit sends message 10 and asks about a rematch;
                                                    // disconnect sends 9 and leaves multiplayer with an
                                                    // ad.
                                                    multiEndMatch();
                                                    stats
                                                            .multiEndMatch(Statistics.MultiEndState.LOST);
                                                    if (multiShowingMenuForfeit) {
                                                        sendMulti(10);
                                                        multiAskUserRematchFormat(R.string.multi_you_lost);
                                                    } else {
                                                        sendMulti(9);
                                                        endMultiplayer(true);
                                                    }

                                                }
                                            })
                                    .setNegativeButton(
                                            R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                }
                                            }).create();
                            Shared.showDialog(multiVerifyDisconnectAlert);
                            break;
                        default:
                            break;
                    }
                } else if (!multiShowingMultiPlayMenu) {
                    askAlert = null;
                    if (item == randomItemIndex) {
                        deal(false);
                    } else if (item == winningItemIndex) {
                        // Vegas scoring has no winning deals, so an alert explains that instead.
                        if (Score.getConfiguredScoring() != 2) {
                            deal(true);
                        } else {
                            Solitaire
                                    .alertbox(
                                            resources
                                                    .getString(R.string.vegasnowin),
                                            sounds, true);
                        }
                    } else if (item == dailyItemIndex) {
                        if (Solitaire.appInstance != null) {
                            Solitaire.appInstance.daily();
                        }
                    } else if (item == multiItemIndex) {
                        if (checkMultiplayerAvailable()) {
                            beginMultiplayer();
                        }
                    } else if (item == replayItemIndex) {
                        // Replay is refused in cumulative Vegas unless the game is a daily.
                        // Otherwise a daily that qualifies shows the stuck prompt instead of
                        // replaying.
                        if (Score.getConfiguredScoring() == 2
                                && Score.isVegasCumulative() && !deck.isPlayingDailyChallenge()) {
                            Solitaire.alertbox(
                                    resources
                                            .getString(R.string.vegasnoreplay),
                                    sounds, true);
                        } else if (!showDailyChallengeStuckPrompt()) {
                            replay = true;
                            deal(false);
                        }
                    }
                }
            }
        });

        try {
            if (nativeAdsManager != null && !multi) {
                nativeAdsManager.overrideAskAlertTitleIfNeeded(builder);
            }

            // The clock pauses while the menu shows and resumes, after the usual delay, when it
            // closes.
            askAlert = builder.create();
            askAlert
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            pauseTimer();
                            if (!multi) {
                                calculateNativeAdHeight();
                            }
                        }
                    });
            askAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resumeTimer();
                }
            });

            Shared.showDialog(askAlert);
            if (nativeAdsManager != null && !multi) {
                nativeAdsManager.afterAskAlertShown();
            }

        } catch (Throwable t) {
            Log.e("Solitaire", "Exception", t);
            return; // don't set sound effects if bad.

        }

        // With sounds off, list clicks make no sound either.
        if (!sounds) {
            ListView lv = askAlert.getListView();
            if (lv != null) {
                lv.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * Shows the no-network alert and returns false when offline.
     */
    private boolean checkMultiplayerAvailable() {
        if (!isNetAvail()) {
            Solitaire.alertbox(resources.getString(R.string.nonet),
                    sounds, true);
            return false;
        }

        return true;
    }

    /**
     * Any failure reading connectivity counts as offline.
     */
    public boolean isNetAvail() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Solitaire.appInstance
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Deal the First Time User Experience deal.
     */
    public void dealFTUE() {
        deal(false, false, true, null);
    }

    /**
     * Passes the current daily date along, so deal can record a loss against that day if the game
     * is abandoned.
     */
    public void deal(boolean winner) {
        deal(winner, false, false, deck != null ? deck.getDailyChallengeDate() : null);
    }

    /**
     * Deal the cards.
     *
     * @param winner                     Is this a winning deal?
     * @param daily                      Are we playing the daily?
     * @param dealFTUE                   Is this the deal for first time users?
     * @param prevDailyChallengeDate     Previous Daily Date
     */
    public void deal(boolean winner, boolean daily, boolean dealFTUE,
                     DailyChallengeArchive.DailyDate prevDailyChallengeDate) {
        // Starts a new game. It records an unfinished game as lost, clears hints and cards, then
        // chooses the deck: a winning deal, the Vegas draw, the first-run deal, a shuffle, or the
        // same order for a replay or match. It resets counters and labels, may show an ad, and
        // continues in resumeDealSequence, which plays the shuffle sound before finishDeal
        // animates the cards.
        if (completing) {
            return;
        }

        if (terminating) {
            return;
        }

        // A winning deal with none available offers a random deal instead.
        if (!multi && winner && !daily && !deck.getAWinner()) {
            askIfNoWinningAvailable();
            return;
        } else {
            if (multi && deck.isPlayingDailyChallenge()) {
                deck.clearDailyChallengeDate();
            }

            // Read as daily, or (replay and a daily is loaded): both show the daily toast and
            // record the time for analytics.
            if (daily || replay && deck.isPlayingDailyChallenge()) {
                pendingDailyChallengeToastToShow = Solitaire.appInstance.getString(R.string.playing_daily_challenge, deck.getDailyChallengeDate().toUserFriendlyString());

                Solitaire.settings.edit().putLong("treasureDataLastDailyChallengeDate", System.currentTimeMillis() / 1000L).apply();
            }

            if (Solitaire.appInstance != null) {
                Solitaire.appInstance.showCrownGetAnimation = false;
            }
        }

        MWView.this.layouti = 0;
        MWView.this.layoutk = 0;
        MWView.this.layoutCount = 0;
        MWView.this.tempnum = 0;
        // replayed takes this deal's replay flag before replay is cleared further down.
        MWView.this.replayed = replay;
        MWView.this.toolbar.removeAutoComplete();
        MWView.this.toolbar.stopFlashingPlayButton();

        stock.noRedX();

        MWView.this.dealing = true;
        MWView.this.timerStarted = false;

        MWView.this.cardCount = 0;

        MWView.this.cycleStartWasteSize = 0;
        MWView.this.cycledThroughEntireStock = false;
        MWView.this.seenValidMove = false;
        MWView.this.numHintTapsInARow = 0;

        // A replay of the same deal keeps the stuck-prompt flag, so the prompt is not shown twice.
        if (!replay) {
            shownDailyNoMoreMovesPromptThisDeal = false;
        }

        if (handler != null) {
            handler.removeCallbacks(HintTimerTask);
            hintLabel.setText("");
        }

        stopTimer();

        for (HintMove hm : hintMoves) {
            hm.remove(main);
        }
        hintMoves.clear();

        if (autoHintsHandler != null) {
            autoHintsHandler.removeCallbacks(AutoHintStartTask);
        }

        // Matches record results through their own end-of-match stats, so only single-player games
        // count as abandoned here.
        if (!gameOver && !multi) {
            statsGameLost(prevDailyChallengeDate);
        }

        // Lowered by layoutCards once the last card has been placed.
        Score.loadingGame = true;
        if (Solitaire.settings != null) {
            drawThree = Solitaire.settings.getBoolean(
                    "DrawThree", false);
            // A replay leaves deck.drawThree as it was for the original deal.
            if (!replay) {
                MWView.this.deck.drawThree = drawThree;
            }
        }
        drawThreeChanged = false;

        placedLeaderboardIneligibleNotify = false;

        clearCards();

        // In a match the deck keeps the order exchanged with the opponent, so nothing is shuffled
        // here.
        if (multi) {
            toolbar.removeWinningButton();

            toolbar.removeDailyButton();
        } else if (winner) {
            winningDeals++;

            // The first play of a daily counts as a first play only if that day has not been
            // played with this draw type.
            boolean isFirstPlay = true;
            if (deck.isPlayingDailyChallenge()) { //daily, check if already played this day
                if (DailyChallengeArchive.instance().hasDateBeenPlayed(deck.getDailyChallengeDate(), getDailyArchiveGameType(deck.drawThree))) {
                    isFirstPlay = false;
                }
            }
            Score.setFirstPlay(isFirstPlay);

            if (deck.isPlayingDailyChallenge()) {
                toolbar.showDailyButton();
            } else if (Score.getConfiguredScoring() != 2) {
                //only show if not vegas
                toolbar.showWinningButton();
            }
            toolbar.hideWinningBadge();
        } else {
            if (!replay) {
                randomDeals++;
                toolbar.removeWinningButton();

                toolbar.removeDailyButton();
                if (Score.getConfiguredScoring() == 2) {
                    if (this.vegasRand == null) {
                        this.vegasRand = new Random();
                    }
                    // nextInt(4) returns 0 to 3, so one call in four asks for a winning deal and,
                    // if one exists, marks it as not a winner; otherwise the deck is shuffled.
                    if (vegasRand.nextInt(4) == 2) {
                        if (deck.getAWinner()) {
                            deck.setPlayingAWinner(false);
                        } else {
                            deck.shuffle();
                        }
                    } else {
                        deck.shuffle();
                    }
                } else if (dealFTUE) {
                    deck.dealFTUE();
                } else {
                    deck.shuffle();
                }
            } else {
                // A replay reuses the deck order already in place and never counts as a first
                // play.
                replayDeals++;
                Score.setFirstPlay(false);
                if (Score.getConfiguredScoring() == 2) {
                    //if replaying and vegas, remove winning from toolbar
                    toolbar.removeWinningButton();
                }
            }
        }

        // Logged before the counters reset. The shuffle type comes from replayed, multi and the
        // deck flags.
        sendGameDealtEvent();

        replay = false;
        autoCompleteAsked = false;
        gameOver = false;
        moves = 0;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        celebrationIntensityLevel = 0;
        celebrationCountAutoComplete = 0;
        msgLabel.setText("");
        deck.stack();
        deck.show();
        undos.clear();
        // Score starts fresh for the new game, with time scoring per the TimeMoves setting and
        // match mode.
        score.newGame(timeMoves, multi);

        updateScoreLabel();

        resetTimeAndMovesLabel();

        // Closes any win-flow screens still up from the previous game.
        if (Solitaire.appInstance != null) {
            Solitaire.appInstance.congratsDone(false);
            Solitaire.appInstance.winGameDone();
            Solitaire.appInstance.googleDone(false);

            Solitaire.appInstance.dailyCalendarDone(true);
        }

        // No ad during matches, on the first deal after a new install, or right after the player
        // clicked a native ad.
        boolean attemptToShowAd = !multi && !skipFirstAd;

        if (nativeAdsManager != null && nativeAdsManager.nativeAdWasClicked()) {
            nativeAdsManager.resetNativeAdClicked();
            attemptToShowAd = false;
        }

        skipFirstAd = false;

        if (nativeAdsManager != null) {
            // Counted for every game whether or not a native ad shows.
            nativeAdsManager.nativeAdGameCount++; //every game regardless of native ad actually showing
            nativeAdsManager.requestNativeAdIfNeeded();
        }

        // The deal continues from the ad handler's callback.
        if (attemptToShowAd) {
            Solitaire.appInstance.adDisplayHandler
                    .attemptToShowAd(new Runnable() {
                        public void run() {
                            resumeDealSequence();
                        }
                    });
        } else {
            resumeDealSequence();
        }
    }

    private void resumeDealSequence() {
        // The daily toast appears here, after any ad, not when deal started.
        if (pendingDailyChallengeToastToShow != null) {
            DailyToast.show(pendingDailyChallengeToastToShow, false);
            pendingDailyChallengeToastToShow = null;
        }

        // When the shuffle sound plays, finishDeal waits for its length (650 or 800 ms) so the
        // cards start as it ends. If no sound plays, or posting fails, the deal goes ahead at
        // once.
        if (!playShuffleSound()) {
            finishDeal();
        } else {
            try {
                final Handler h = new Handler();
                final int duration = getShuffleSoundDuration();

                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishDeal();
                    }
                }, duration);
            } catch (Throwable e) {
                finishDeal();
            }
        }
    }

    //gets shuffle type for the CURRENT deal (prevDealShuffle is what happened in the PREVIOUS Deal)
    private ShuffleType getCurrentShuffleType(boolean useReplay) {
        // Priority: MULTI, then REPLAY if asked for and replayed, then DAILY, WINNING, RANDOM. For
        // example, a replayed daily returns REPLAY with useReplay true and DAILY with false.
        return multi ? ShuffleType.MULTI : useReplay && replayed ? ShuffleType.REPLAY : deck.isPlayingDailyChallenge() ? ShuffleType.DAILY : deck.playingAWinner ? ShuffleType.WINNING : ShuffleType.RANDOM;
    }

    /**
     * Logs the deal, daily details, and any transition out of a daily.
     */
    private void sendGameDealtEvent() {
        sendGameEvent(true);

        if (deck.isPlayingDailyChallenge()) {
            Map<String, String> params = new HashMap<>();
            params.put("Notifications", DailyCalendar.notificationsEnabled ? "On" : "Off");
            params.put("isReplay", replayed ? "Yes" : "No");

            Solitaire.logEvent("DailyDealDealt", params);
        }

        //transitions logging
        if (prevDealShuffle != null && prevDealShuffle == ShuffleType.DAILY) {
            // A deal right after a daily logs which kind followed it; MULTI and REPLAY log
            // nothing.
            switch (getCurrentShuffleType(true)) {
                case RANDOM:
                    Solitaire.logEvent("RD_after_DC");
                    break;
                case WINNING:
                    Solitaire.logEvent("WD_after_DC");
                    break;
                case DAILY:
                    Solitaire.logEvent("DC_after_DC");
                    break;
            }
        }
        // Stored without REPLAY, so a replayed daily still counts as DAILY for the next transition
        // check.
        prevDealShuffle = getCurrentShuffleType(false);
    }

    private void sendGameWonEvent() {
        sendGameEvent(false);
    }

    /**
     * Shared body of the dealt and won events: draw count, scoring, orientation, shuffle type and,
     * for a dealt daily, its date.
     */
    private void sendGameEvent(boolean isGameDealt) {
        String eventName;
        if (isGameDealt) {
            eventName = "Game dealt";
        } else {
            eventName = "Game won";
        }

        Map<String, String> params = new HashMap<>();
        addBasicGameSettingsToMap(params);

        params.put("orientation", Solitaire.width < Solitaire.height ? "portrait" : "landscape");

        params.put("shuffle", getCurrentShuffleType(true).toString());

        if (isGameDealt && deck.isPlayingDailyChallenge()) {
            String date = deck.getDailyChallengeDate()
                    .toLogEventFriendlyString();
            params.put("DailyChallengeDate", date);
        }
        if (Solitaire.appInstance != null) {
            params.put("causedByWatch", Solitaire.appInstance.wasLaunchCausedByWearable() ? "yes" : "no");
        }

        Solitaire.logEvent(eventName, params, true);
    }

    /**
     * Scoring 0 is None and 2 is Vegas (cumulative or not); anything else is Standard.
     */
    private void addBasicGameSettingsToMap(Map<String, String> map) {
        map.put("draw", drawThree ? "3" : "1");

        String scoring;
        switch (Score.getConfiguredScoring()) {
            case 0:
                scoring = "None";
                break;
            case 2:
                if (Score.isVegasCumulative()) {
                    scoring = "Vegas Cumulative";
                } else {
                    scoring = "Vegas";
                }
                break;
            default:
                scoring = "Standard";
        }
        map.put("scoring", scoring);
    }

    /**
     * Only the 1st and 100th wins produce an event; other values are logged and dropped.
     */
    public void sendGamesWonXEvent(int numGamesWon) {
        if (numGamesWon != 1 && numGamesWon != 100) {
            Log.i("MWView", "sendGamesWonXEvent() with value: " + numGamesWon
                    + ", should only be 1 or 100");
            return;
        }

        Solitaire.logEvent("Games Won: " + Integer.toString(numGamesWon));
    }

    /**
     * Sends at most one pair of settings events per calendar day, tracked by UserSettingsLastDate,
     * and none on a new install.
     */
    public void sendUserSettingsEvents() {
        if (Solitaire.appInstance == null || Solitaire.isNewInstall) {
            return;
        }

        DailyChallengeArchive.DailyDate lastDateSent = DailyChallengeArchive.DailyDate.parseFromString(Solitaire.settings.getString("UserSettingsLastDate", null));
        if (lastDateSent == null || !lastDateSent.isSameDay(DailyChallengeArchive.DailyDate.today())) {
            Solitaire.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();

            Solitaire.logEvent("User_Settings_1", userSettingsMap1);
            Solitaire.logEvent("User_Settings_2", userSettingsMap2);
        }
    }

    /**
     * Refreshes the three maps from the current fields and preferences. It does nothing until 10
     * seconds after setMain, when delaySettingsMapSetup is cleared.
     */
    public void updateSettingsMaps() {
        if ((Solitaire.appInstance != null)&&(delaySettingsMapSetup == false)) {
            String orientationValue = "Auto";
            if (orientation == 1) {
                orientationValue = "Portrait";
            } else if (orientation == 2) {
                orientationValue = "Landscape";
            }

            // Play services state: Unknown without a client, then Unavailable, LoggedIn or
            // LoggedOut.
            String googlePlayValue = "Unknown";

            if(Solitaire.playServices == null) {
                googlePlayValue = "Unknown";
            }else if(Solitaire.playServices.isAvailable() == false) {
                googlePlayValue = "Unavailable";
            }else if(Solitaire.playServices.isConnected() == true) {
                googlePlayValue = "LoggedIn";
            }else {
                googlePlayValue = "LoggedOut";
            }

            // Custom images are reported as Custom instead of their index.
            int background = Solitaire.settings.getInt("Background", 0);
            String backgroundValue = Integer.toString(background);
            if(background == 3) {
                backgroundValue = "Custom";
            }
            int cardBack = Solitaire.settings.getInt("CardBacks", 0);
            String cardBackValue = Integer.toString(cardBack);
            if(cardBack == 999) {
                cardBackValue = "Custom";
            }
            // Devices that need immersive mode report New* values; others report Old* values.
            String fullscreenValue = "";
            if(Shared.isImmersiveModeNeeded(Solitaire.appInstance)) {
                if(Solitaire.appInstance.isFullscreenImmersive()) {
                    fullscreenValue = "NewOn";
                } else if(Solitaire.appInstance.isFullscreen()) {
                    fullscreenValue = "NewNavBarOnly";
                } else {
                    fullscreenValue = "NewOff";
                }
            } else {
                if(Solitaire.appInstance.isFullscreen()) {
                    fullscreenValue = "OldOn";
                } else {
                    fullscreenValue = "OldOff";
                }
            }

            String drawThreeSetting = "3";
            if (drawThree == false) {
                drawThreeSetting = "1";
            }

            String scoring = "Standard";

            switch (Score.getConfiguredScoring()) {
                default:
                    scoring = "Standard";
                    break;
                case 2:
                    if(Score.isVegasCumulative()) {
                        scoring = "Vegas Cumulative";
                    }else {
                        scoring = "Vegas";
                    }
                    break;
                case 0:
                    scoring = "None";
                    break;
            }

            // The same values go into both groups, under the key names each consumer expects.
            userSettingsMap1.put("orientation", orientationValue);
            userSettingsMap1.put("sounds", (sounds ? "On" : "Off"));
            userSettingsMap1.put("animAndSounds", (animationsAndSounds == 1) ? "Many" : "Fewer");
            userSettingsMap1.put("congratsScreen", (Solitaire.congratsOff ? "Off" : "On"));
            userSettingsMap1.put("tapToMove", (tapMove ? "On" : "Off"));
            userSettingsMap1.put("backButtonUndo", (backUndo ? "On" : "Off"));
            userSettingsMap1.put("autoHints", (useAutoHints ? "On" : "Off"));
            userSettingsMap1.put("showTimeMoves", (timeMoves ? "On" : "Off"));
            userSettingsMap1.put("draw", drawThreeSetting);
            userSettingsMap1.put("scoring", scoring);
            userSettingsMap2.put("rightHanded", (rightHand ? "On" : "Off"));
            userSettingsMap2.put("fullscreen", fullscreenValue);
            userSettingsMap2.put("backgroundIndex", backgroundValue);
            userSettingsMap2.put("cardBackIndex", cardBackValue);
            userSettingsMap2.put("cardFaceIndex", Solitaire.settings.getString("cfValue", "STD_BOLD"));
            userSettingsMap2.put("notifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
            userSettingsMap2.put("nicknameCreated", ((alias == null || alias.length() <= 1) ? "No" : "Yes"));
            userSettingsMap2.put("googlePlayLoggedIn", googlePlayValue);
            userSettingsMap2.put("dontKeepActivities", (Solitaire.isDontKeepActivitiesOptionSet(Solitaire.appInstance) ? "On" : "Off"));


            treasureDataSettingsMap.put("setting_animAndSounds", ((animationsAndSounds == 1) ? "Many" : "Fewer") );
            treasureDataSettingsMap.put("setting_autoHints", (useAutoHints ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_backButtonUndo", (backUndo ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_backgroundIndex", backgroundValue);
            treasureDataSettingsMap.put("setting_cardBackIndex", cardBackValue);
            treasureDataSettingsMap.put("setting_cardFaceIndex", Solitaire.settings.getString("cfValue", "STD_BOLD"));
            treasureDataSettingsMap.put("setting_congratsScreen", (Solitaire.congratsOff ? "Off" : "On"));
            treasureDataSettingsMap.put("setting_dailyNotifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
            treasureDataSettingsMap.put("setting_dontKeepActivities", (Solitaire.isDontKeepActivitiesOptionSet(Solitaire.appInstance) ? "On" : "Off"));
            treasureDataSettingsMap.put("setting_draw", drawThreeSetting);
            treasureDataSettingsMap.put("setting_fullscreen", fullscreenValue);
            treasureDataSettingsMap.put("setting_googlePlayLoggedIn", googlePlayValue);
            treasureDataSettingsMap.put("setting_nicknameCreated", ((alias == null || alias.length() <= 1) ? "No" : "Yes"));
            treasureDataSettingsMap.put("setting_orientation", orientationValue);
            treasureDataSettingsMap.put("setting_rightHanded", (rightHand ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_showTimeMoves", (timeMoves ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_scoring", scoring);
            treasureDataSettingsMap.put("setting_sounds", (sounds ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_tapToMove", (tapMove ? "On" : "Off") );

            treasureDataSettingsMap.put("setting_adNet", Solitaire.appInstance.adControl.getLastAdNets());
            treasureDataSettingsMap.put("setting_adVersion", "2.5.1");
        }
    }

    public Map<String, Object> getTreasureDataSettingsMap() {
        return treasureDataSettingsMap;
    }

    /**
     * The negative button deals randomly and the positive button only closes. The clock pauses
     * while the dialog shows.
     */
    private void askIfNoWinningAvailable() {
        if (Solitaire.appInstance == null)
            return;

        try {
            AlertDialog noWinDealDialog = new AlertDialog.Builder(Solitaire.appInstance)
                    .setMessage(R.string.playrandominstead)
                    .setTitle(R.string.app_name)
                    .setNegativeButton(R.string.menu_deal,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MWView.this.deal(false);
                                }
                            })
                    .setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            // Touching outside does not close it, so a button must be chosen.
            noWinDealDialog.setCanceledOnTouchOutside(false);
            noWinDealDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    MWView.this.pauseTimer();
                }
            });
            noWinDealDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MWView.this.resumeTimer();
                }
            });

            Shared.showDialog(noWinDealDialog);
        } catch (Throwable t) {
        }
    }

    private void statsGameLost() {
        statsGameLost(deck.getDailyChallengeDate());
    }

    /**
     * A game with no counted moves records nothing. With a daily date, the lost day is also
     * recorded for this draw type.
     */
    private void statsGameLost(DailyChallengeArchive.DailyDate dcd) {
        if (moves <= 0)
            return;

        if (dcd != null)
            DailyChallengeArchive.instance().recordDayLost(dcd, getDailyArchiveGameType(deck.drawThree));

        int tot = getGameTime();
        stats.gameLost(drawThree, drawThreeChanged, false, moves, tot);
    }

    /**
     * Stores the opponent score from key S, ignoring a missing value. The label is redrawn here
     * only after the match ends, because TimerTask redraws it during play.
     */
    private void multiUpdateScoreLabel(EsObject data) {
        try {
            multiTheirScore = data.getInteger("S");
        } catch (Throwable t) {
        }

        if (multiMatchEnded) {
            Solitaire.appInstance.runOnUiThread(new Runnable() {
                public void run() {
                    MWView.this.updateScoreLabel();
                }
            });
        }
    }

    public void refreshLabels() {
        if (!gameOver) {
            updateScoreLabel();
            updateTimeLabel();
            updateMovesLabel();
        }
    }

    /**
     * In a match the progress bar shows both names and scores (0 before the match starts) and the
     * normal label is blank. Otherwise the label shows the score, unless scoring is off (0).
     */
    private void updateScoreLabel() {
        try {
            if (multi) {
                multiProgressBar.setLeftText(electroServer.getTheirName() + ": " + (multiMatchStarted ? multiTheirScore : "0"), false);
                multiProgressBar.setRightText(electroServer.getMyName() + ": " + (multiMatchStarted ? Score.stdScore : "0"), true);
                scoreLabel.setText("");
            } else {
                if(Score.getScoring() > 0) {
                    resizeValueLabel(scoreLabel, scoreString, Score.score);
                } else {
                    scoreLabel.setText("");
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Shrinks the text one dp at a time until it fits the gap between the score and time columns,
     * minus a width/22 margin. It stops at the larger of 60% of the base size and 8 dp. If the
     * text still does not fit, the base size comes back with the overflow text. For example, a
     * base of 18 dp gives a floor of 10.8, so at most eight steps, the eighth landing at 10 and
     * meaning overflow.
     */
    private void resizeValueLabel(TextView label, String prompt, int value) {
        float ts = labelTextSize();
        float newTs = ts;
        float minTs = Math.max(LABEL_MIN_RATIO * ts, LABEL_MIN_SIZE);

        int labelMaxSize = calcScoreLabelWidth(Solitaire.width, Solitaire.height) - (int) convertToDp(Solitaire.width / 22);

        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        Paint paint = new Paint();
        paint.setTextSize(ts);

        String text = prompt + " " + value;

        // shrink the text until it fits, but not below the minimum size
        while ((convertToPixel(paint.measureText(text)) > labelMaxSize) && (newTs >= minTs)) {
            // The measured width is converted to pixels before it is compared.
            newTs--;
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTs);
            paint.setTextSize(newTs);
        }

        if (newTs >= minTs) {
            label.setText(text);
        } else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            label.setText(prompt + " " + LABEL_OVERFLOW_TEXT);
        }

        setScoreLabelDimensions(Solitaire.width, Solitaire.height);
    }

    /**
     * Lays the deal out again in deal order for solution playback: row by row, the first card of
     * each row face up, then the remaining cards to the stock. Each card animates and reports to
     * animationFinished. The undo history is cleared because playback starts from the deal.
     */
    private void layoutCardsForSolution() {
        int count = 0;

        deck.stack();

        for (int i = 0; i < TABLEAU_COUNT; i++) {
            for (int k = i; k < TABLEAU_COUNT; k++) {
                if (k == i)
                    cards[count].setShowFront(true);
                else
                    cards[count].setShowFront(false);
                int newY = tableaus[k].newCardY();
                tableaus[k].add(cards[count]);
                cards[count].animateToDest(tableaus[k].getStackX(), newY);
                cards[count].notifyWhenAnimateFinish(this);
                count++;
            }
        }

        for (int i = count; i < 52; i++) {
            stock.addFromDeal(cards[count]);
            cards[count].animateToDest(stock.getStackX(), stock.getStackY());
            cards[count].notifyWhenAnimateFinish(this);
            count++;
        }

        undos.clear();

    }

    public boolean isDealing() {
        return dealing;
    }

    /**
     * One deal step per call. For the first 28 cards it either places card layoutCount face down
     * on tableau layoutk and advances, or, past the last tableau, starts the next row at tableau
     * layouti + 1 without placing a card. The call after card 27 moves all 24 remaining cards to
     * the stock. For example, row 0 puts cards 0-6 on tableaus 0-6, and row 1 puts cards 7-12 on
     * tableaus 1-6.
     */
    public void layoutCards() {

        if (tempnum < 28) {
            if (layouti < TABLEAU_COUNT) {
                if (layoutk < TABLEAU_COUNT) {
                    // Cards go down face down. animationFinished turns up each card whose position
                    // equals its tableau index.
                    cards[layoutCount].setShowFront(false);
                    int newY = tableaus[layoutk].newCardY();
                    tableaus[layoutk].add(cards[layoutCount]);
                    cards[layoutCount].animateToDest(tableaus[layoutk].getStackX(), newY);
                    cards[layoutCount].notifyWhenAnimateFinish(this);
                    layoutCount++;
                    tempnum++;
                    layoutk++;
                } else {
                    layouti += 1;
                    layoutk = layouti;
                }
            }
        } else if ((tempnum < 52) && (tempnum > 27)) {
            for (int i = tempnum; i < 52; i++) {
                stock.addFromDeal(cards[layoutCount]);
                cards[layoutCount].animateToDest(stock.getStackX(), stock.getStackY());
                cards[layoutCount].notifyWhenAnimateFinish(this);
                layoutCount++;
                tempnum++;
            }
        }
        // Stops DealTask and ends the deal. animationFinished also clears dealing after it sees
        // the 52nd animation.
        if (tempnum == 52) {
            if (handler2 != null) {
                try {
                    handler2.removeCallbacks(DealTask);
                } catch (Throwable t) {
                }
                handler2 = null;
            }
            dealing = false;
            Score.loadingGame = false;
            resetAutoHintTimer();
        }
    }

    /**
     * A match starts the label at 5:00 because its clock counts down.
     */
    private void resetTimeAndMovesLabel() {
        if (multi) {
            timeLabel.setText(timeString + " 5:" + String.format("%02d", 0));
            movesLabel.setText("");
            return;
        }

        if (timeMoves) {
            timeLabel.setText(timeString + " 0:00");

            if (moves > LABEL_OVERFLOW_LIMIT)
                movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
            else
                movesLabel.setText(moveString + " " + moves);
        } else {
            timeLabel.setText("");
            movesLabel.setText("");
        }
    }

    /**
     * Moves every stack's cards to its current location, used after a resize during a deal.
     */
    private void refresh() {
        for (int i = 0; i < allStacks.length; i++) {
            allStacks[i].refreshLocation();
        }
    }

    /**
     * Card animation callback. A hint card clears its flag and schedules the next hint 650 ms
     * later. Any other card is turned up if it is its tableau's last dealt card, triggers the
     * foundation celebration if it was sent there, and counts toward the 52 that end a deal. At 52
     * it applies a pending orientation change, turns every such card up and, in a match, starts
     * the match clock.
     */
    @Override
    public void animationFinished(Card c) {
        if ((c != null) && c.hint) {
            c.hint = false;
            if (handler == null)
                handler = new Handler();
            handler.postDelayed(HintTimerTask, 650L);
        } else {
            if ((c.getStack() != null) && c.getStack().getClass().equals(Tableau.class) && c.getStackIndex() == c.getStack().getIndex())
                c.setShowFrontAnimate(true);
            if ((c.getStack() != null) && c.getStack().getClass().equals(Foundation.class) && c.movingToFoundation) {
                finishFoundationAnimation(c);
                c.movingToFoundation = false;
            }
            // Every reported non-hint animation counts, and the listener is then removed so each
            // card is counted once.
            cardCount++;
            c.notifyWhenAnimateFinish(null);
            if (cardCount >= 52) {
                dealing = false;
                cardCount = 0;
                if (orientationChanged) {
                    orientationChanged = false;
                    refresh();
                }
                if (cards != null) {
                    for (Card c2 : cards) {
                        // make sure tableaus are showing correctly
                        if ((c2.getStack() != null) && c2.getStack().getClass().equals(Tableau.class) && (c2.getStackIndex() == c2.getStack().getIndex())) {
                            c2.setShowFront(true);
                        }
                    }
                }

                // The match clock starts only when the deal ends. It does not start if the match
                // already ended or auto-complete is running.
                if (multi) {
                    if (multiMatchEnded == false)
                        if (completing == false) {
                            multiMatchStarted = true;
                            gameTimeStarted = SystemClock.uptimeMillis();
                            startTimer();
                        }

                    multiFinishedDealingHand = true;
                }
            }
        }
    }

    /**
     * Starts DealTask on a fresh handler2, plays the deal sound and shows the undo button.
     */
    private void finishDeal() {
        if (terminating)
            return;
        handler2 = new Handler();
        handler2.post(DealTask);
        playDealSound();
        toolbar.showUndo();
    }

    /**
     * Only acts while the win screen blocks input and the animation is not already being stopped.
     */
    public void killWinningAnimation() {
        if (Solitaire.blocked) {
            if ((winAnim != null) && winAnim.killingWinAnimation() == false)
                winAnim.stopAnimation();
        }
    }

    /**
     * Portrait: the width left over after seven tableaus, split into eight gaps. Landscape: 1/9 of
     * a foundation width. For example, width 1080 with tableaus 140 wide gives (1080 - 980) / 8 =
     * 12.
     */
    private int calcCardGap(int w, int h) {
        if (h > w) {
            return (w - tableaus[0].getW() * 7) / 8;
        }
        return foundations[0].getW() / 9;
    }

    /**
     * Left margin that centres seven tableaus with six gaps. Continuing the example: (1080 - 980 -
     * 72) / 2 = 14.
     */
    private int calcLocationXPort(int w, int h) {
        return (w - (tableaus[0].getW() * 7) - (calcCardGap(w, h) * 6)) / 2;
    }

    /**
     * Portrait: the larger of one gap and the left margin; landscape: one sixth of the width.
     */
    private int calcScoreX(int w, int h) {
        if (h > w) {
            return Math.max(calcCardGap(w, h), calcLocationXPort(w, h));
        }
        return w / 6;
    }

    /**
     * Portrait: one third of the width; landscape: 42%.
     */
    private int calcTimeX(int w, int h) {
        if (h > w) {
            return w / 3;
        }
        return w * 42 / 100;
    }

    /**
     * Room for the score label, from its x position to the time label's x position.
     */
    private int calcScoreLabelWidth(int w, int h) {
        return calcTimeX(w, h) - calcScoreX(w, h);
    }

    /**
     * Labels sit at the top in portrait and 1.4 text heights above the bottom in landscape.
     */
    private int calcLabelY(int w, int h) {
        if (h > w) {
            return 0;
        }
        return (h - (int) (1.4 * movesLabel.getTextSize()));
    }

    /**
     * When the score text is smaller than the time text, the score label is pushed down by half
     * the difference in glyph heights (plus 1 dp in portrait) so both labels line up. For example,
     * a time glyph of 30 px and a score glyph of 24 px give a 3 px shift.
     */
    private void setScoreLabelDimensions(int w, int h) {
        int yAdjust = 0;

        // vertically align a smaller score label with the time label
        if (Math.ceil(scoreLabel.getTextSize()) < Math.floor(timeLabel.getTextSize())) {
            Paint paint = new Paint();
            paint.setTextSize(timeLabel.getTextSize());
            Rect bounds = new Rect();
            paint.getTextBounds("i", 0, 1, bounds);
            int timesHeight = bounds.height();
            Paint paint1 = new Paint();
            paint1.setTextSize(scoreLabel.getTextSize());
            Rect bounds1 = new Rect();
            paint1.getTextBounds("9", 0, 1, bounds1);
            int scoreHeight = bounds1.height();
            int diff = Math.max((int) Math.ceil((timesHeight - scoreHeight) / 2.0f), 0);
            yAdjust = diff + ((h >= w) ? convertToPixel(1) : 0);
        }

        scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, calcScoreX(w, h), calcLabelY(w, h) + yAdjust));
    }

    /**
     * Lays out the whole table again at a new size. It stops animations, recomputes the drag
     * tolerance, and places the foundations, tableaus, stock, waste and labels for portrait or
     * landscape. It then posts runnables that clear hints and show the toolbar and labels again
     * after the cards settle, and updates popups and the background. It does nothing until setMain
     * has found msgLabel.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        if(!terminating && msgLabel != null)
        {
            Solitaire.animationManager.stopAnimations();
            // During a deal, animationFinished repositions the stacks once the last card lands.
            if (dealing)
                orientationChanged = true;
                
                Solitaire.width = w;
                Solitaire.height = h;
    
                mw = w;
                mh = h;
    
                // For example, 1080 x 1920 portrait gives 32 px, which is capped to 20.
                if (mw > mh)
                    tolerance = (mh * 3) / 100;
                else
                    tolerance = (mw * 3) / 100;
    
                if (tolerance > 20)
                    tolerance = 20;
    
                Log.d("Solitaire.MWView", "w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh + " tolerance=" + tolerance);
    
                Paint p = new Paint();
                p.setTextSize(msgLabel.getTextSize());
    
                if (mw / 2 - p.measureText(msgLabel.getText().toString()) / 2.0f < 0.0f)
                {
                }
    
                // Portrait: foundations and stock in a row above the tableaus, with sides swapped
                // by rightHand.
                if (h > w) // Portrait
                {
                    int fLocX;
                    final int fLocY;
                    int tLocX;
                    final int tLocY;
                    int wLocX;
                    int wLocY;
                    int sLocX;
                    int sLocY;
                    int timeX;
                    int movesX;
                    final int labelY;
                    final int tCardGap;
                    int fCardGap;
                    int wasteX;
    
                    // Tableaus start below the top row: 1.5 label heights scaled by 1.5 again,
                    // plus one card height. For example, text size 40 gives 90 px plus the card.
                    tLocY = (int) (movesLabel.getTextSize() * 3 / 2) * 3 / 2 + foundations[0].getH();
                    labelY = 0;
                    
                    fLocY = wLocY = sLocY = (int)(movesLabel.getTextSize() * 3 / 2);
                    
                    tCardGap = calcCardGap(w, h);
                    fCardGap = tCardGap;
                    tLocX = (mw - (tableaus[0].getW() * 7) - (tCardGap * 6)) / 2;
                    
                    // wasteX is 20% of a card width (w - 0.8w), used as a small offset for the
                    // waste.
                    wasteX = tableaus[0].getW() - (tableaus[0].getW() * 2 * 40 / 100);
                    
                    // rightHand puts the foundations on the left and the stock on the far right.
                    // Otherwise the stock is at the left and the foundations start after the
                    // fourth column.
                    if (rightHand)
                    {
                        fLocX = tLocX;
                        sLocX = tCardGap * 7 + tableaus[0].getW() * 6;
                        wLocX = tLocX + tCardGap * 4 + tableaus[0].getW() * 4 + (wasteX * 2 / 3);
                    }
                    else
                    {
                        sLocX = tLocX;
                        fLocX = (tCardGap * 4) + (tableaus[0].getW() * 3);
                        wLocX = tableaus[0].getW() + (tCardGap * 2) + (wasteX * 2 / 3);
                    }
                    
                    timeX = calcTimeX(w, h);
                    
                    // The moves label sits at two thirds of the width, or at 62% for Portuguese
                    // text.
                    movesX = mw * 2 / 3;
                    if (DeviceLanguage.isPortuguese())
                        movesX = (int) (mw * 0.62f);
                    
                    for (int i = 0; i < FOUND_COUNT; i++)
                    {
                        foundations[i].setLocation(fLocX, fLocY);
                        foundations[i].invalidate();
                        fLocX += foundations[i].getW() + fCardGap;
                    }
                    
                    for (int i = 0; i < TABLEAU_COUNT; i++)
                    {
                        tableaus[i].setLocation(tLocX, tLocY);
                        tableaus[i].invalidate();
                        tLocX += tableaus[i].getW() + tCardGap;
                    }
                    
                    stock.setLocation(sLocX, sLocY);
                    stock.invalidate();
                    waste.setLocation(wLocX, wLocY);
                    
                    setScoreLabelDimensions(w, h);
                    timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, timeX,
                            labelY));
                    movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, movesX,
                            labelY));
                }
                else
                // Landscape
                {
                    int fLocX;
                    int fLocY;
                    int tLocX;
                    int tLocY;
                    final int wLocX;
                    final int wLocY;
                    int sLocX;
                    final int sLocY;
                    int timeX;
                    final int movesX;
                    final int labelY;
    
                    final int tCardGap;
                    final int fCardGap;
    
                    // Landscape: foundations stacked in a column on one side, stock and waste on
                    // the other, tableaus across the middle.
                    wLocY = mh / 20;
                    tLocY = convertToPixel(5.0f);
                    sLocY = wLocY * 3 / 2 + foundations[0].getH();
    
                    fLocY = wLocY / 2;
    
                    tCardGap = calcCardGap(w, h);
                    fCardGap = convertToPixel(2.0f);
    
                    // midpoint centres the seven tableaus between the side columns, after
                    // subtracting ten card widths and seven gaps.
                    int midpoint = (mw - foundations[0].getW() * 10 - tCardGap * 7) / 2;
    
                    if (rightHand)
                    {
                        // fLocX reuses the 5 dp tableau top as the side margin.
                        fLocX = tLocY;
                        sLocX = mw - foundations[0].getW() - fLocX;
                        tLocX = foundations[0].getW() + fLocX + midpoint;
                        wLocX = mw - foundations[0].getW() * 2;
                    }
                    else
                    {
                        sLocX = tLocY;
                        fLocX = mw - foundations[0].getW() - sLocX;
                        tLocX = foundations[0].getW() * 2 + midpoint;
                        wLocX = foundations[0].getW() / 4;
                    }
    
                    // Labels run along the bottom edge in landscape.
                    labelY = mh - (int) (1.4 * movesLabel.getTextSize());
                    
                    timeX = calcTimeX(w, h);
    
                    movesX = mw * 7 / 10;
    
                    for (int i = 0; i < FOUND_COUNT; i++)
                    {
                        foundations[i].setLocation(fLocX, fLocY);
                        foundations[i].invalidate();
                        fLocY += foundations[i].getH() + fCardGap;
                    }
    
                    for (int i = 0; i < TABLEAU_COUNT; i++)
                    {
                        tableaus[i].setLocation(tLocX, tLocY);
                        tableaus[i].invalidate();
                        tLocX += tableaus[i].getW() + tCardGap;
                    }
                    
                    stock.setLocation(sLocX, sLocY);
                    stock.invalidate();
                    waste.setLocation(wLocX, wLocY);
                    
                    setScoreLabelDimensions(w, h);
                    timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, timeX,
                            labelY));
                    movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, movesX,
                            labelY));
                }
                
                // A message already showing is laid out again for the new width.
                String msg = msgLabel.getText().toString();
                if (msg != null && !msg.equals(""))
                {
                    setMsg(msg);
                }
                msgLabel.bringToFront();
                
                try
                {
                    // The congratulations dimmer may not exist, so failures are ignored.
                    Solitaire.congratsDim.bringToFront();
                }
                catch(Throwable e) { }
                
                if (solutionPlayer != null)
                    positionSolutionControls();
                    
                // The win animation is tied to the old card positions, so it stops.
                if (winAnim != null)
                    winAnim.stopAnimation();
                
                // Hide the labels and toolbar until they are shown again
                // by the posted runnable below
                if(mw > mh)
                {
                    timeLabel.setVisibility(View.INVISIBLE);
                    scoreLabel.setVisibility(View.INVISIBLE);
                    movesLabel.setVisibility(View.INVISIBLE);
                }
                // The toolbar is hidden until the posted runnable lays it out at the new size.
                toolbarLayout.setVisibility(View.INVISIBLE);
                
                // Place this at the end of the message queue so 
                // that all the cards are placed before trying to 
                // stop the hints.
                postDelayed(new Runnable()
                {
                    public void run()
                    {
                        stopHintsIfActive();
                    }
                }, 0);
                
                // Lay out the toolbar and show the labels again once
                // the cards have been placed
                postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if(!terminating)
                        {
                            if(toolbar != null)
                            {
                                toolbar.setSize(mw, mh);
                                if(!toolbar.visible)
                                    toolbar.hideOnRotation(false);
                                else
                                    toolbar.showOnRotation(false);
                                
                                if(crossPromoTray != null)
                                    crossPromoTray.bringToFront();
                                
                                refreshTray();
                                
                                // Show the toolbar and other view elements now
                                // that we are done placing all the others
                                toolbarLayout.setVisibility(View.VISIBLE);
                                timeLabel.setVisibility(View.VISIBLE);
                                scoreLabel.setVisibility(View.VISIBLE);
                                movesLabel.setVisibility(View.VISIBLE);
                            }                            
                        }
                    }
                }, 0);
                
                // A resize counts as activity, so the auto-hint wait starts over.
                resetAutoHintTimer();
                
                if (wnd != null)
                    wnd.onSizeChanged(mw, mh);
                
                // The match bar is hidden during the change and shown again, if it was visible,
                // once the posted runnable has laid it out.
                if (multiProgressBar != null)
                {
                    boolean scoreWasVisible = (multiProgressBar.getVisibility() == VISIBLE ? true : false);
                    if (scoreWasVisible)
                        multiProgressBar.setVisibility(INVISIBLE);
                    
                    // Post a message to re-layout the multi score after 
                    // we have changed orientations
                    postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(!terminating)
                            {
                                layoutMultiScore();
                                if (scoreWasVisible)
                                    multiProgressBar.setVisibility(VISIBLE);
                            }
                        }
                    }, 0);
                }
                
                // Each popup screen repositions itself for the new size.
                DailyStyleScreen.onSizeChanged();
                DailyChallengePrompt.onSizeChanged();
                DailyStyleTutorial.onSizeChanged();
                DailyToast.onSizeChanged();
                MessageBox.onSizeChanged();
                PreviewScreen.onSizeChanged();
                // An open deal menu is rebuilt so a ready native ad fits.
                if(isDealAlertShowing())
                    refreshPlayMenuNativeAd();
                
                if(Solitaire.appInstance != null && Solitaire.appInstance.congratsPopup != null)
                    Solitaire.appInstance.congratsPopup.updatePopup();
                
                // A custom background (3) is reloaded at the new size unless newSettings has just
                // loaded it. Others are only re-cropped when their crop mode needs it.
                if((!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3))
                {
                    imageManager.setBackground(backgroundIndex, mw, mh);
                    updateBackground();
                }
                else
                {
                    if(imageManager.cropToFitBackground(backgroundIndex))
                        updateBackground();
                }
                avoidLoadingCustomBackground = false;
                
                // The setting may not have taken effect yet, so it is applied again.
                verifyOrientationIsSet();
            }
    }

    /**
     * Tries the foundations in order and stops at the first that accepts the group. For the fourth
     * foundation in landscape with the toolbar visible, and for the match bar, the overlay is
     * raised above the animation.
     */
    private boolean moveToFoundation(CardGroup cg)
    {
        boolean moved = false;
        for (int i = 0; i < FOUND_COUNT; i++)
        {
            // if this foundation will accept, just put it there
            if ((moved = foundations[i].add(cg, true)))
            {
                // ensure we are completely on top of the animation
                if (i == 3 && mw > mh && toolbar.visible)
                    toolbarLayout.bringToFront();
                
                // ensure we are completely on top of the animation
                if (multi && multiProgressBar != null)
                    multiProgressBar.bringToFront();
      
                break;
            }
        }
    
        return moved;
    }

    /**
     * Drop after a drag. The first card's rectangle is tested against the foundations, then the
     * tableaus, and the first intersecting stack that accepts the group wins. Overlapping only the
     * group's own stack is not a miss, so no shake sound plays then.
     */
    private boolean dropCardGroup(CardGroup cg)
    {
        boolean intersectedAnyStack = false;
        CardStack cardStack = cg.getStack();
        
        for (int i = 0; i < FOUND_COUNT; i++)
        {
            if (foundations[i].intersects(cg.getFirst().getRect()))
            {
                if(foundations[i] != cardStack)
                    intersectedAnyStack = true;
                
                if (foundations[i].add(cg, true))
                {
                    // ensure we are completely on top of the animation
                    if (i == 3 && mw > mh && toolbar.visible)
                        toolbarLayout.bringToFront();
                    
                    // ensure we are completely on top of the animation
                    if (multi && multiProgressBar != null)
                        multiProgressBar.bringToFront();
                    return true;
                }
            }
        }

        for (int i = 0; i < TABLEAU_COUNT; i++)
        {
            if (tableaus[i].intersects(cg.getFirst().getRect()))
            {
                if(tableaus[i] != cardStack)
                    intersectedAnyStack = true;
                
                if (tableaus[i].add(cg, true))
                    return true;
            }
        }
        
        // only shake when the group was dropped over a stack other than its own
        if(intersectedAnyStack)
            playShakeSound();

        return false;
    }

    private boolean incMoves()
    {
        return incMoves(false);
    }

    /**
     * Called after each player or automatic move, once the stack has pushed its Move. It checks
     * two achievements, resets the hint-tap run, notes a draw-count change and updates stock-cycle
     * tracking. It then counts the move unless it goes from foundation to foundation or moves a
     * king between empty tableau spaces. It returns whether the move counted, and undo passes true
     * and uses the result.
     */
    private boolean incMoves(boolean isUndo)
    {
        Move m;
        
        checkAllFaceUpAchievement();
        checkAllAcesAchievement();
        
        // if any move is made, assume user is not trying to access any Hints
        numHintTapsInARow = 0;
            
        // The draw preference now differs from the deal's. Switching to draw one also clears
        // cycledThroughEntireStock. This is noted and logged once per game.
        if (!drawThreeChanged && deck.drawThree != drawThree)
        {
            if (!drawThree)
                cycledThroughEntireStock = false;
            drawThreeChanged = true;
            
            Solitaire.logEvent("DrawNumChanged");
        }
        
        // Runs before the ignore rules, so uncounted moves still update hint tracking.
        updateHintsAfterMoveMade(undos.peek(), isUndo);

        // Example of the king rule: after a lone king moves from tableau 2 to an empty tableau 5,
        // tableau 2 is empty and tableau 5 holds exactly the moved cards with the king at position
        // 0, so the move is not counted.
        m = undos.peek();

        // ignore moves between foundations
        if (m.fromStack >= FOUNDATION && m.fromStack < STOCK && m.toStack >= FOUNDATION && m.toStack < STOCK)
            return false;
        // ignore play of a king into an empty tableau
        else if (m.fromStack >= TABLEAU && m.fromStack < FOUNDATION && m.toStack >= TABLEAU && m.toStack < FOUNDATION && (allStacks[m.fromStack].size() == 0 && allStacks[m.toStack].size() == m.count && allStacks[m.toStack].get(0).getRank() == 13))
            return false;
        // ignore play of a king into an empty tableau
        else if (m.fromStack >= TABLEAU && m.fromStack < FOUNDATION && m.toStack >= TABLEAU && m.toStack < FOUNDATION && (allStacks[m.toStack].size() == 0 && allStacks[m.fromStack].get(0).getRank() == 13))
            return false;
        else
        {
        	// Counted moves update the label unless in a match or with TimeMoves off.
        	moves++;
        	try
            {
                if(multi)
                    movesLabel.setText("");
                else if (timeMoves)
                {
                    if (moves > LABEL_OVERFLOW_LIMIT)
                        movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
                    else
                        movesLabel.setText(moveString + " " + moves);
                    
                    updateTimeLabel();
                }
                else
                    movesLabel.setText("");
            }
            catch (Throwable t) { }
        }
        
        return true;
    }

    /**
     * Same label rules as incMoves, without counting a move.
     */
    private void updateMovesLabel()
    {
        try
        {
            if(multi)
                movesLabel.setText("");
            else if (timeMoves)
            {
                if (moves > LABEL_OVERFLOW_LIMIT)
                    movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
                else
                    movesLabel.setText(moveString + " " + moves);
                
                updateTimeLabel();
            }
            else
                movesLabel.setText("");
        }
        catch (Throwable t) { }
    }

    public void resetMsg()
    {
        setMsg("");
    }

    /**
     * Seconds played: saved elapsed time plus the running stretch when the clock is on. For
     * example, 60000 ms elapsed with the clock started 5000 ms ago gives 65.
     */
    public int getGameTime()
    {
         return (gameTimeStarted == 0) ? (int) gameTimeElapsed / 1000 : (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;
    }

    /**
     * Called after each move. On a win (all foundations full) it ends the game, scores it, records
     * stats and the leaderboard, picks the congratulations text and starts the win animation. In a
     * match it instead reports the win to the opponent and waits for a rematch. Without a win, it
     * offers auto-complete once every tableau card is face up, in draw-one non-Vegas play or when
     * the stock is empty and the waste holds at most one card.
     */
    private void checkGameOver()
    {
        if(terminating || gameOver)
            return;

        int time;

        if (isGameOver())
        {
            // end match if multiplayer
            if(multi)
                multiEndMatch();
            
            // Any flourish still ringing from auto-complete is cut so the victory sound plays
            // clearly.
            cancelAutocompleteSound();
            
            playVictorySound();
            
            // mark the game as over
            setGameOver();
            toolbar.removeAutoComplete();
            toolbar.startFlashingPlayButton();
                
            // The final time feeds the score, stats, leaderboard and congratulations screen.
            time = getGameTime();
            
            score.endGame(time);

            // Session win counters for analyticsEnd, split by deal type and replay.
            if(deck.playingAWinner)
            {
                if (replayed)
                    winningReplayedWins++;
                else
                    winningWins++;
            }
            else
            {
                if (replayed)
                    randomReplayedWins++;
                else
                    randomWins++;
            }

            checkBetterSolution();
            
            // Leaderboard, stats, achievements and rating prompts apply to single-player wins
            // only.
            if(!multi)
            {
                // Reports moves, time, score and undo and hint counts; the return value says
                // whether the win placed.
                placedLeaderboard = deck.reportWinner(stats.undos, stats.hints, uuid, new WinDealScore(alias, Score.stdScore, moves, time), Score.isFirstPlay());
                
                // games where the draw count was changed are not eligible for the leaderboard
                if(placedLeaderboard && drawThreeChanged)
                {
                    placedLeaderboard = false;
                    
                    placedLeaderboardIneligibleNotify = true;
                }
    
                stats.gameWon(drawThree, drawThreeChanged, moves, time);
                SFLEventManager.instance().publishEvent(new SFLEvent("SFL.GameWon"));
    
                // unlock the leaderboard achievement
                if (placedLeaderboard)
                {
                    if (Solitaire.playServices != null)
                    {
                        Solitaire.playServices.unlockAchievement(R.string.achievement_ontheboard);
                    }
                }
                
                if (Solitaire.appRater != null)
                    Solitaire.appRater.newSignificantEvent();
                
                if (Solitaire.friendPrompter != null)
                    Solitaire.friendPrompter.newSignificantEvent();
            }
            else
            {
                stats.gameWonMulti(drawThree);
            }
            
            updateScoreLabel();
            
            sendGameWonEvent();
                // report the 1st and the 100th win
                int totalWins = stats.getTotalWinsNoMulti();
                // Only the 1st and 100th single-player wins are reported.
                if(totalWins == 1 || totalWins == 100)
                    sendGamesWonXEvent(totalWins);
            
            congratsTime = time;

            // Custom congratulations text applies only to single-player games.
            if (!multi) // no customized congrats messages for multi-player puzzles
            {
                // Pick a personal-best message
                int bestScore = stats.getBestScore();
                int bestTime = stats.getBestTime();
                int bestMoves = stats.getBestMoves();

                // A best of 0 or less means there is no record yet, so any time or move count
                // beats it.
                if (bestTime <= 0)
                    bestTime = Integer.MAX_VALUE;
                
                if (bestMoves <= 0)
                    bestMoves = Integer.MAX_VALUE;

                // Message priority: score+time+moves, score+moves, score+time, score, time+moves,
                // time, moves. For example, matching the best score with fewer moves but a slower
                // time gives the score-and-moves message.
                if (Score.stdScore >= bestScore && congratsTime <= bestTime && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalscoretimemoves);
                }
                else if (Score.stdScore >= bestScore && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalscoremoves);
                }
                else if (Score.stdScore >= bestScore && congratsTime <= bestTime)
                {
                    winText = resources.getString(R.string.personalscoretime);
                }
                else if (Score.stdScore >= bestScore)
                {
                    winText = resources.getString(R.string.personalscore);
                }
                else if (congratsTime <= bestTime && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personaltimemoves);
                }
                else if (congratsTime <= bestTime)
                {
                    winText = resources.getString(R.string.personaltime);
                }
                else if (moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalmoves);
                }
                else
                    winText = "";

                if (deck.playingAWinner && dpi > 120 && placedLeaderboard)
                {
                    // show the leaderboard rank this win reached in the congrats message
                    WinGame.LeaderboardEntry leFirst = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
                    WinGame.LeaderboardEntry leBest = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
                    WinGame.LeaderboardEntry leFewest = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());
                    
                    // if ranks are equal, ties go to: first, score, moves.
                    if (leFirst.rank <= leBest.rank && leFirst.rank <= leFewest.rank && leFirst.wds.score == Score.stdScore)
                        winText = resources.getString(R.string.leaderboardRanked, leFirst.rank, resources.getString(R.string.firstPlay));
                    else if (leBest.rank <= leFewest.rank && leBest.wds.score == Score.stdScore)
                        winText = resources.getString(R.string.leaderboardRanked, leBest.rank, resources.getString(R.string.bestScore));
                    else
                        winText = resources.getString(R.string.leaderboardRanked, leFewest.rank, resources.getString(R.string.fewestMoves));

                    toolbar.showWinningBadge();
                }
                
                // remember winning Daily Challenge games for the Daily Calendar panel
                if (deck.isPlayingDailyChallenge())
                {
                    // Returns whether this is the first win of that day; a first win queues the
                    // crown animation.
                    boolean first = DailyChallengeArchive.instance().recordDayWon(deck.getDailyChallengeDate(), Score.stdScore, time, moves, getDailyArchiveGameType(deck.drawThree));
                    
                    if (first && Solitaire.appInstance != null)
                        Solitaire.appInstance.showCrownGetAnimation = true;
                }
                
                // Without the congratulations screen (turned off, or 120 dpi or less), the chosen
                // text goes into the centre message. With it, the centre message just says you
                // won.
                if (Solitaire.congratsOff || dpi <= 120)
                {
                    if (winText.length() == 0)
                        setMsg(resources.getString(R.string.you_won));
                    else
                        setMsg(winText);
                }
                else
                    setMsg(resources.getString(R.string.you_won));
                
                try
                {
                    // Failures building the win animation are ignored, and the toolbar is hidden
                    // while it runs.
                    winAnim = WinningAnimation.generateRandomAnimation(cards, foundations);
                    toolbar.hide(true);
                }
                catch (Exception e){}
            }
            else
            {
                // inform player (immediately)
                setMsgOnUIThread(resources.getString(R.string.multi_win_waiting));

                // send final match stats to server
                sendMultiStats();
                
                // If a forfeit or disconnect arrived while completing,
                // confirm the win directly; otherwise report the win
                // to the server.
                if(multiReceivedForfeitWhileCompleting || multiReceivedDisconnectWhileCompleting)
                {
                    // Type 6 is treated by confirmMultiWin as a confirmed win, because the
                    // opponent already left or forfeited.
                    EsObject o = new EsObject();
                    o.setInteger("t", 6);
                    confirmMultiWin(o);
                }
                else
                {
                    // Otherwise the win is reported with our time, moves, undos, hints and score.
                    sendMultiWin();
                }
                
                // long timer to wait for next deal
                postDelayed(RematchTimerTask, MULTI_REMATCH_TIMEOUT);
            }
            
            // When the toolbar is hidden, the score bar, if any, is moved to match.
            if (!multi && !toolbar.visible)
            {
                layoutAndToggleMultiScore();
            }
        }
        else if(!Toolbar.autoCompleteShown && (useAggressiveAutoComplete() || (stock.size() == 0 && waste.size() <= 1)))
        {
            // only offer auto-complete once every tableau card is face up
            for (Tableau t : tableaus)
            {
                if(!t.allCardsShowingFront())
                    return;
            }
            
            // Reached only when every tableau card is face up and the toolbar is not already
            // offering auto-complete.
            askAutoComplete();
        }
        
    }

    /**
     * Aggressive auto-complete covers draw-one games outside Vegas scoring.
     */
    private boolean useAggressiveAutoComplete()
    {
        // aggressive auto-complete only for Draw One games outside scoring mode 2
        return (!drawThree && Score.getScoring() != 2);
    }

    /**
     * Daily archive index: 1 for draw three, 0 for draw one. It indexes playedGameType.
     */
    public static int getDailyArchiveGameType(boolean drawThree)
    {
        return drawThree ? 1 : 0;
    }

    public void showTryDailyChallengePrompt()
    {
        DailyChallengePrompt.show();
        DailyCalendar.setLastTryPromptDateToToday();
        
        Solitaire.logEvent("DailyPromptFirstTime", true);
    }

	/**
	 * Shows the prompt at most once ever (the flag is saved) when an unwon daily reaches three
	 * tries of this draw type, counting the current one. Replay deals it again, and show-me-how
	 * opens the daily screen with the solution guide. It returns true when shown, and the replay
	 * caller then does not deal. Errors return false.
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
					// For example, two stored plays plus this one reach 3 and show the prompt.
					if(da.playedGameType[gametype] + 1 >= TRIES_BEFORE_SHOW_SOLUTION_PROMPT) // + 1 = this play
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
	 * Unlocks when the stock, waste and foundations are all empty and all 52 cards lie face up in
	 * the tableaus. It returns at the first face-down card.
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

	/**
	 * Unlocks when all four foundations are started before any pass through the deck and with the
	 * stock still holding 24 cards.
	 */
	private void checkAllAcesAchievement() {
		if (Score.getTimesThroughDeck() == 0 && stock.size() == 24
					&& Solitaire.playServices != null) {
			for (Foundation f : foundations) {
				if (f.size() == 0)
					return;
			}

			Solitaire.playServices.unlockAchievement(R.string.achievement_acesup);
		}
	}

	/**
	 * An undo adds a move and reverses another, so twice the undo count is removed. For example,
	 * 90 moves with 5 undos counts as 80, compared with the deal's solution length.
	 */
	public void checkBetterSolution() {
		if (deck.playingAWinner && stats != null) {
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

	/**
	 * For a winning deal, the best values are the deal's records, improved by this game where it
	 * beat them. Otherwise the player's overall bests are used. Either way one end-of-game message
	 * is queued, after 2.5 s with the screen or 1 s without.
	 */
	public void showCongratsScreen() {
		if (Solitaire.appInstance != null) {
			if (shouldShowCongrats()) {
				int score2 = Score.stdScore;
				if (deck.playingAWinner) {
					int best_score = deck.getBestScore();
					int best_time = deck.getBestTime();
					int best_move = deck.getBestMoves();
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

				showGameFinishedMessage(2500);
			} else {
				Solitaire.appInstance.onWinGameFlowFinished();
				Solitaire.logEvent("CongratsNotShown");

				toolbar.show(true);
				showGameFinishedMessage(1000);
			}
		}
	}

	/**
	 * Draws one or three cards. If the stock is now empty it applies the pass penalty and the red
	 * X, then counts the move.
	 */
	public void flipStockCard() {
		if (drawThree)
			flip3();
		else
			flip1();
		if (stock.size() == 0) {
			score.thruDeck(drawThree ? 3 : 1);
			stock.needRedX();
		}
		incMoves();
	}

	/**
	 * Groups up to three cards from the front of the stock and adds them to the waste in a single
	 * call. For example, with 2 left, both go.
	 */
	public void flip3() {
		int nbr = stock.size();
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

	/**
	 * Moves the front stock card to the waste and records the draw time used by the drag check.
	 */
	public void flip1() {
		Card c = stock.get(0);
		stock.remove(c);
		waste.animateAdd(c, true);
		
		lastDrawTime = SystemClock.uptimeMillis();
	}

	/**
	 * Returns the whole waste to the stock and applies the recycle score for the draw count.
	 */
	public void recycleWasteCards() {
		waste.moveToStack(stock);
		score.thruDeckForScore(drawThree ? 3 : 1);
	}

	/**
	 * Touch handling. Any touch first cancels hints and restarts the auto-hint wait. While the
	 * game is over it only deals from the stock, stops the win animation or toggles the toolbar.
	 * Otherwise down picks the topmost card under the finger, move drags it after jitter and hold
	 * checks, and up flips the stock, drops on a stack, tries double-tap or tap-to-move, or shakes
	 * and snaps back.
	 */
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

		// A touch during hints only cancels them. hintCancelled keeps this same touch from
		// toggling the toolbar.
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

		// Any touch closes the promo tray.
		if (crossPromoTray != null)
			crossPromoTray.hide();

		// Touches are swallowed while dealing, auto-completing, terminating, playing a solution or
		// showing congratulations.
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

		// Only a down event matters once the game is over.
		if (gameOver && eventAction == MotionEvent.ACTION_DOWN) {
			if (Solitaire.blocked) {
				if (winAnim != null && !winAnim.killingWinAnimation())
					killWinningAnimation();
			} else {
				if (stock.hit(x, y)) {
					askDealType();
				} else {
					if (toolbar != null) {
						// Taps inside the visible toolbar are left to the toolbar.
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

			// Before a match starts or after it ends, touches only toggle the toolbar, and a touch
			// that cancelled a hint does nothing.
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

			// Children are scanned from the top of the drawing order down to index 1, so the first
			// card found is the one drawn on top.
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
							// Face-down tableau cards cannot be picked up. Stock cards can, so
							// releasing them flips the stock.
							if (c.getShowFront() || isStock == 1) {

								movingCardGroup = c.getStack().getCardGroup(c);
								movingCardGroup.bringToFront();

								// The offset keeps the card under the finger at the same spot
								// while dragging.
								offsetX = x - c.getCardX();
								offsetY = y - c.getCardY();
							}
						}
						break;
					}
				}
			}
			
			// A touch on a card, or a recycle, restarts a stopped clock with no delay.
			boolean shouldResumeTimer = movingCardGroup != null;

			if (movingCardGroup == null) {
				// An empty stock with waste left, while passes remain, recycles on down.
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

			// Fewer than six move samples since down are ignored.
			if (moved < 6)
				break; // doesn't travel enough to consider it move

			// Moves under a third of tolerance since the last processed sample are ignored.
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

			// Without leaving the tolerance box, dragging waits until one second after down. The
			// first move past that zeroes lastTouchDownTime, so later moves pass at once.
			if (!movedTooFar) {
				eventTime = event.getEventTime() - lastTouchDownTime;
				if (eventTime < 1000)
					break;

				lastTouchDownTime = 0;
			}

			// A real drag stops any shake still running.
			if (movingCardGroup != null) {
				if (movedTooFar) {
					for (Card mc : movingCardGroup.cards) {
						mc.cancelShake();
					}
				}

				stack = movingCardGroup.getStack();
				// Stock cards are never dragged, nor a waste card within 500 ms of a draw, nor a
				// group whose first card is face down.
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
				// A touch that started on a non-empty stock flips it on release.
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
					// A drop that lands is counted, makes a sound and may end the game.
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
						// Double-tap: the same single card released twice within 750 ms goes to a
						// foundation.
						incMoves();

						playTapMoveSound();

						checkGameOver();

						break;
					}

					// Tap-to-move needs the finger to stay within tolerance, the card not to be
					// animating (unless it is on the waste), and more than 250 ms since the last
					// release, so a quick second tap is not taken as a new tap-to-move.
					if (tapMove && ! movedTooFar
							&& (! movingCardGroup.getFirst().animating
									|| (stack != null && stack.getClass().equals(Waste.class)))
							&& eventTime - prevDownTime > 250) {
						// Foundations are tried before tableaus.
						for (int i = 0; i < FOUND_COUNT; i++) {
							if (foundations[i].add(movingCardGroup, true)) {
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
						
						for (int i = 0; i < TABLEAU_COUNT && i < tableaus.length; i++) {
							if (tableaus[i].add(movingCardGroup, true)) {
								movingCardGroup = null;
								
								incMoves();

								playTapMoveSound();

								checkGameOver();

								return true;
							}
						}
						
						MWViewPropertyAnimatorManager.getSharedInstance();
						// No target found. With rich animations, the group shakes once (unless it
						// is already shaking), with one error sound, and the release ends here.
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

				// Only a single card can set up a double-tap.
				if (movingCardGroup.size() == 1)
					prevCard = movingCardGroup.getFirst();
				else
					prevCard = null;
				prevDownTime = eventTime;
			}

			movingCardGroup = null;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture redraws the source stack so the cards return to place.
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

	/**
	 * Removes every hint overlay, clears the hint flag and listener on each hint card, cancels
	 * pending hint tasks and empties hintMoves. An auto-hint glow is cleared separately.
	 */
	public void stopHintsIfActive() {
		if (hintsActive) {
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}

			hintsActive = false;
			if (hintLabel != null)
				hintLabel.setText("");

			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception ex) {
				// do nothing
			}

			// Listeners are detached so a late animation cannot post HintTimerTask again.
			for (int i = 0; i < hintMoves.size(); i++) {
				hintMoves.get(i).remove(main);
				for (int j = 0; j < hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}

				hintMoves.get(i).setAnimationListener(null);
			}

			hintMoves.clear();

			// The toolbar is raised above any overlay that was added on top of it.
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

	/**
	 * When the alias screen returns OK, multiplayer setup is tried again 100 ms later.
	 */
	@Override 
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 10101 && resultCode == Activity.RESULT_OK) {
			multiAliasConfig = null;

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

	/**
	 * The toolbar and the match bar move together.
	 */
	private void toggleToolbarAndMultiScore() {
		layoutMultiScore();
		toolbar.toggle();
		toggleMultiScore();
	}

	private void layoutAndToggleMultiScore() {
		layoutMultiScore();
		toggleMultiScore();
	}

	/**
	 * Slides the match bar between its positions above and below the toolbar, unless it is already
	 * moving. A visible toolbar sends it up.
	 */
	private void toggleMultiScore() {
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

	/**
	 * Marks the match over, stops the clock, removes the auto-complete button on the UI thread,
	 * records the last game played and sends final stats. Several paths call it, and each call
	 * sends stats again.
	 */
	private void multiEndMatch() {
		multiMatchEnded = true;
		stopTimer();
		
		Solitaire.appInstance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				removeAutoComplete();
			}
		});
		
		Solitaire.updateLastGamePlayedInfo(Score.score, true);
		sendMultiStats();
	}

	private void multiEndNotifyUpdate(int msgStringId) {
		multiEndNotifyUpdate(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
	}

	/**
	 * Ends the match and shows a message with an Update button that opens the store page for this
	 * package.
	 */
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
						// STORE 1 selects the alternate store's link form; any other value uses
						// the market link.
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
				
		// Multiplayer ends right away without an ad, and the other match dialogs close.
		endMultiplayer(false);
		multiDismissAlerts();
	}

	private void multiEndNotify(int msgStringId) {
		multiEndNotify(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
	}

	/**
	 * Shows the end message once per match; its OK or cancel later ends multiplayer again, this
	 * time with an ad. Multiplayer is always ended without an ad, and other dialogs closed, right
	 * away.
	 */
	private void multiEndNotify(String msg) {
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

    /**
     * Closes every match-related dialog that exists.
     */
    private void multiDismissAlerts() {

        if (multiConnectProgress != null) {
            multiConnectProgress.dismiss();
        }

        if (askAlert != null) {
            askAlert.dismiss();
        }

        if (multiVerifyDisconnectAlert != null) {
            multiVerifyDisconnectAlert.dismiss();
        }

        if (multiAskRematchAlert != null) {
            multiAskRematchAlert.dismiss();
        }

        if (askAutoCompleteAlert != null) {
            askAutoCompleteAlert.dismiss();
        }

    }

    private boolean aliasIsEmpty() {
        return alias == null || alias.equals("") || alias.equals(".");
    }

    /**
     * Without an alias it opens the alias screen, and onActivityResult calls back here. Otherwise
     * it abandons any current game (recorded as lost), resets all match state, shows a cancellable
     * progress dialog watched by multiConnectProgressTask, and connects.
     */
    private void beginMultiplayer() {
        // obtain alias
        if (aliasIsEmpty()) {
            multiAliasConfig = new Intent(context, AliasConfig.class);
            multiAliasConfig.putExtra("MULTI_ALIAS_REQUEST", true);
            activity.startActivityForResult(multiAliasConfig, 10101);
        }
        // begin game
        else {
            // end current game
            if (!gameOver) {
                statsGameLost();
            }

            // Clears any earlier session. multi is set afterwards because endMultiplayer turns it
            // off.
            endMultiplayer(false);
            multi = true;

            stopTimer();

            multiConnected = false;
            multiConnectFailed = false;
            multiFoundOpponent = false;
            multiDealtFirstHand = false;
            multiShowedNotifyEnd = false;

            multiResetMatch();
            multiResetRematch();

            // show progress notification
            multiConnectProgress = new ProgressDialog(getContext());
            multiConnectProgress.setTitle(resources.getString(R.string.app_name));
            multiConnectProgress.setMessage(resources.getString(R.string.multi_connecting));
            multiConnectProgress.setCancelable(true);
            multiConnectProgress.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            endMultiplayer(false);
                        }
                    });
            multiConnectProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    endMultiplayer(false);
                }
            });
            multiConnectProgress.setIndeterminate(true);
            // Any earlier progress polling is removed before the new handler starts.
            if (handlerMultiConnect != null) {
                handlerMultiConnect.removeCallbacks(multiConnectProgressTask);
            }
            handlerMultiConnect = new Handler();
            multiConnectTimeStarted = SystemClock.uptimeMillis();

            Shared.showDialog(multiConnectProgress);
            handlerMultiConnect.postDelayed(multiConnectProgressTask, 100);

            // connect
            connectElectroServer();
        }
    }

    /**
     * The bar is 32 dp tall and at most 360 dp wide, centred, sitting above the toolbar when it
     * shows. For example, density 3 gives 96 px by up to 1080 px.
     */
    private void layoutMultiScore() {

        if (multiProgressBar != null && !multiProgressBar.isInMotion()) {

            float scale = getResources().getDisplayMetrics().density;

            multiProgressHeight = (int) (32 * scale + 0.5);
            int multiProgressWidth = Math.min(mw, (int) (360 * scale + 0.5));
            AbsoluteLayout.LayoutParams layoutProgress = new AbsoluteLayout.LayoutParams(multiProgressWidth, multiProgressHeight, mw / 2 - multiProgressWidth / 2, toolbar.visible ? getMultiScoreHighPosition() : getMultiScoreLowPosition());
            multiProgressBar.setLayoutParams(layoutProgress);
            multiProgressBar.bringToFront();
        }
    }

    /**
     * Low position is the bottom edge, raised by the time label in landscape, where labels sit at
     * the bottom.
     */
    private int getMultiScoreLowPosition() {
        return mh - multiProgressHeight - (mw > mh ? timeLabel.getHeight() + 2 : 0);
    }

    /**
     * High position sits just above the toolbar.
     */
    private int getMultiScoreHighPosition() {
        return mh - toolbar.getHeight() - multiProgressHeight;
    }

    /**
     * Replaces any earlier connection. Both names passed to the server wrapper are built from the
     * draw mode (SD1 or SD3), and the user name is the alias prefixed with A_.
     */
    private void connectElectroServer() {
        if (electroServer != null) {
            electroServer.close();
        }
        String s = drawThree ? "SD3" : "SD1";
        electroServer = new MWEsServer(s + "L", s);
        electroServer.clearListeners();
        electroServer.addListener(this);
        if (!aliasIsEmpty()) {
            electroServer.setUserName("A_" + alias);
        }
        electroServer.connect();
    }

    /**
     * Each connection step refreshes the progress text and restarts the timeout clock. When a
     * match is created it subscribes to private messages and user updates, then starts the match.
     * A failed connect retries after a second until the timeout, a disconnect ends the match, and
     * an outdated protocol asks the player to update. Dialog updates go through the UI thread.
     */
    public void onMWEsServerNotification(MWEsConstants.MWEsNotification n) {
        if (multi) {
            if (n == MWEsConstants.MWEsNotification.Connected) {

                if (!multiConnected) {
                    multiConnected = true;
                    multiConnectTimeStarted = SystemClock.uptimeMillis();

                    Solitaire.appInstance.runOnUiThread(new Runnable() {
                        public void run() {
                            multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_login));
                        }
                    });
                }
            } else if (n == MWEsConstants.MWEsNotification.LoggedIn) {
                multiConnectTimeStarted = SystemClock.uptimeMillis();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_joining));
                    }
                });
            } else if (n == MWEsConstants.MWEsNotification.JoinedRoom) {
                multiConnectTimeStarted = SystemClock.uptimeMillis();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_waiting));
                    }
                });
            } else if (n == MWEsConstants.MWEsNotification.MatchCreated) {

                if (!multiFoundOpponent) {
                    multiFoundOpponent = true;
                    multiConnectTimeStarted = SystemClock.uptimeMillis();

                    Solitaire.appInstance.runOnUiThread(new Runnable() {
                        public void run() {
                            multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_setup));
                        }
                    });

                    // The engine finds these methods by name, so onEsPrivateMessage and
                    // onEsUserUpdate must keep their names and signatures.
                    electroServer.getElectroServer().getEngine().addEventListener(EsMessageType.PrivateMessageEvent, this, "onEsPrivateMessage", EsPrivateMessageEvent.class);
                    electroServer.getElectroServer().getEngine().addEventListener(EsMessageType.UserUpdateEvent, this, "onEsUserUpdate", EsUserUpdateEvent.class);

                    multiStartMatch();
                }
            } else if (n == MWEsConstants.MWEsNotification.ConnectFailed) {
                // Retries continue only inside the timeout; after it, the progress task reads
                // multiConnectFailed and gives up.
                if (SystemClock.uptimeMillis() - multiConnectTimeStarted < MULTI_CONNECT_TIMEOUT) {
                    handlerMultiConnect.postDelayed(new Runnable() {
                        public void run() {
                            connectElectroServer();
                        }
                    }, MULTI_CONNECT_RETRY_DELAY);
                } else {
                    multiConnectFailed = true;
                }
            } else if (n == MWEsConstants.MWEsNotification.Disconnected) {
                multiEndNotify(R.string.multi_lost_network);
            } else if (n == MWEsConstants.MWEsNotification.ProtocolOutdated) {
                multiEndNotifyUpdate(R.string.multi_protocol_outdated);
            }
        }
    }

    /**
     * Resets state for a new match. Only the host picks the deck (a winning deal if available,
     * otherwise a shuffle) and sends it; the joiner waits for message 2.
     */
    private void multiStartMatch() {
        removeCallbacks(RematchTimerTask);

        multiResetMatch();

        // host sends game to joiner
        if (electroServer.hostIsMe()) {
            multiExchangedGameInfo = true;
            Solitaire.appInstance.runOnUiThread(new Runnable() {
                public void run() {
                    setMsg("");
                    if (!deck.getAWinner()) {
                        deck.shuffle();
                    }
                    multiResetRematch();
                    sendMultiGame();
                }
            });
        }
    }

    /**
     * The opponent leaving this room ends the match, unless auto-complete is running, in which
     * case the win path handles it. Before notifying, it waits up to 5 s in 100 ms sleeps for a
     * deal in progress, blocking the calling thread.
     */
    public void onEsUserUpdate(EsUserUpdateEvent e) {
        if (multi) {
            if (e.getRoomId() == electroServer.getRoomId()) {
                if (e.getAction() == EsUserUpdateAction.DeleteUser) {
                    if (completing) {
                        multiReceivedDisconnectWhileCompleting = true;
                    } else {
                        multiEndMatch();

                        // give a hand that is being dealt up to 5 seconds to finish
                        final int sleepTime = 100;
                        int timeWaited = 0;
                        while (multiDealtHand && !multiFinishedDealingHand && timeWaited < 5000) {
                            try {
                                Thread.sleep(sleepTime);
                                timeWaited += sleepTime;
                            } catch (InterruptedException ignored) {
                            }
                        }

                        multiEndNotify(R.string.multi_opponent_disconnected);
                    }
                }
            }
        }
    }

    /**
     * Compares the scores at time up, the higher one winning, records the result in stats and
     * returns the formatted message.
     */
    private String getMultiTimesUpString() {
        String s = resources.getString(R.string.multi_timesup) + "  ";
        if (multiTheirScore < Score.stdScore) {
            s += resources.getString(R.string.multi_you_won);
            stats.multiEndMatch(Statistics.MultiEndState.WON_TIMESUP);
        } else if (multiTheirScore == Score.stdScore) {
            s += resources.getString(R.string.multi_you_tied);
            stats.multiEndMatch(Statistics.MultiEndState.TIED);
        } else {
            s += resources.getString(R.string.multi_you_lost);
            stats.multiEndMatch(Statistics.MultiEndState.LOST);
        }
        return String.format(s, electroServer.getTheirName());
    }

    /**
     * Handles messages from the opponent in this room by their type t. 2 is the host's deck, 3
     * stats, 4 acknowledgement, 5 a win report, 6, 7 and 13 win replies, 8 time up, 9 forfeit and
     * leave, 10 forfeit, 11 rematch request, 12 rematch accepted. matchHasAlreadyEnded is captured
     * first because several handlers end the match themselves. Any exception ends the match as a
     * disconnect.
     */
    public void onEsPrivateMessage(EsPrivateMessageEvent e) {
        try {
            final boolean matchHasAlreadyEnded = multiMatchEnded;

            if (multi) {
                if (e.getUserName().equals(electroServer.getTheirNameRaw())) {
                    EsObject o = e.getEsObject();
                    if (o != null) {
                        int roomId = o.getInteger("rI");
                        if (roomId == electroServer.getRoomId()) {

                            int msgType = o.getInteger("t");

                            // joiner gets game from host
                            if (msgType == 2) {
                                if (!multiExchangedGameInfo) {

                                    multiExchangedGameInfo = true;
                                    setMsgOnUIThread("");

                                    int gid = o.getInteger("GI");
                                    if (o.getBoolean("D3") != drawThree) {
                                        Log.d("SolitaireMulti", "host sent incorrect drawThree");
                                    }
                                    byte[] deckBytes = o.getByteArray("D");
                                    // If compact decoding fails, the deck is rebuilt from the game
                                    // id when that id names a winning deal; otherwise it falls
                                    // back to a random shuffle.
                                    if (!deck.decodeDeckCompact(deckBytes) && (!deck.getThisWinner(gid, false) || deck.getGid() == null || !deck.getGid().equals("" + gid))) {
                                        Log.d("SolitaireMulti", "replaced corrupt deck with random shuffle");
                                        deck.shuffle();
                                    }

                                    // joiner acknowledges game received
                                    sendMulti(4);

                                    multiResetRematch();
                                    multiDeal();
                                }
                            }
                            // joiner acknowledged the game, deal if not dealt yet
                            else if (msgType == 4) {
                                // The host deals once the joiner confirms it has the deck.
                                if (!multiDealtHand) {
                                    multiDeal();
                                }
                            }
                            // update opponent's score
                            else if (msgType == 3) {
                                // The arrival time of each stats packet feeds the stats timeout in
                                // TimerTask.
                                multiStatsLastTimeReceived = SystemClock.uptimeMillis();
                                multiUpdateScoreLabel(o);
                            }
                            // process win notification
                            else if (msgType == 5) {
                                // A win report that arrives after our own win is treated as a
                                // reply. Otherwise the match ends and checkMultiWin decides the
                                // result.
                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else {
                                    multiEndMatch();
                                    checkMultiWin(o);
                                }
                            }
                            // process confirmation notification
                            else if (msgType == 6) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process tie notification
                            else if (msgType == 7) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process confirmation notification
                            else if (msgType == 13) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process times up notification
                            else if (msgType == 8) {
                                // Time up from the opponent ends the match and zeroes the time
                                // label.
                                multiEndMatch();
                                multiUpdateScoreLabel(o);

                                Solitaire.appInstance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        timeLabel.setText(timeString + " 0:00");
                                    }
                                });

                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else {
                                    multiAskUserRematch(getMultiTimesUpString());
                                }
                            }
                            // opponent forfeited and left
                            else if (msgType == 9) {
                                // During auto-complete the forfeit is held until the win is
                                // confirmed locally.
                                if (completing) {
                                    multiReceivedDisconnectWhileCompleting = true;
                                } else {
                                    multiEndMatch();
                                    stats.multiEndMatch(Statistics.MultiEndState.WON_FORFEIT);
                                    multiEndNotify(String.format(resources.getString(R.string.multi_opponent_forfeited), electroServer.getTheirName()) + "\n\n" + String.format(resources.getString(R.string.multi_opponent_disconnected), electroServer.getTheirName()));
                                }
                            }
                            // opponent forfeited
                            else if (msgType == 10) {
                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else if (completing) {
                                    multiReceivedForfeitWhileCompleting = true;
                                } else {
                                    multiEndMatch();
                                    stats.multiEndMatch(Statistics.MultiEndState.WON_FORFEIT);
                                    multiAskUserRematchFormat(R.string.multi_opponent_forfeited);
                                }
                            }
                            // opponent requests rematch
                            else if (msgType == 11) {
                                // A rematch request is recorded and is answered only after the
                                // match has ended, through multiRespondRematch.
                                if (completing) {
                                    multiReceivedRematch = true;
                                }
                                if (matchHasAlreadyEnded) {
                                    multiReceivedRematch = true;
                                    multiRespondRematch();
                                }
                            }
                            // opponent accepts rematch
                            else if (msgType == 12) {
                                // Acceptance starts the next match, whether the match ended or we
                                // asked for it.
                                if (matchHasAlreadyEnded || multiWantRematch) {
                                    multiStartMatch();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.d("SolitaireMulti", "exception on EsPrivateMessage, ending multiplayer");
            multiEndNotify(R.string.multi_opponent_disconnected);
        }
    }

    /**
     * Accepts once both sides want a rematch: it sends 12 and starts the next match. The flag
     * prevents a second acceptance.
     */
    private void multiRespondRematch() {
        if (!multiSentConfirmRematch) {
            if (multiWantRematch && multiReceivedRematch) {
                multiSentConfirmRematch = true;
                sendMulti(12);
                multiStartMatch();
            }
        }
    }

    /**
     * Clears per-match flags, the score and the clock. The stats timeout is disarmed with -1 until
     * the next packet.
     */
    private void multiResetMatch() {
        completing = false;
        dealing = false;
        score.newGame(false, true);
        if (stats != null) stats.multiEndMatch(Statistics.MultiEndState.NULL);
        multiExchangedGameInfo = false;
        multiDealtHand = false;
        multiFinishedDealingHand = false;
        multiMatchStarted = false;
        multiMatchEnded = false;
        multiReceivedWinConfirmation = false;
        multiReceivedForfeitWhileCompleting = false;
        multiReceivedDisconnectWhileCompleting = false;
        multiTheirScore = 0;
        multiStatsLastTimeReceived = -1;
        gameTimeStarted = 0;
        gameTimeElapsed = 0;

        Solitaire.appInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (!terminating) {
                    if (multiProgressBar != null) {
                        multiProgressBar.reset();
                    }
                }
            }
        });
    }

    private void multiAskUserRematchFormat(int msgStringId) {
        multiAskUserRematch(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
    }

    /**
     * Shows at most one rematch dialog per match. Yes, while still connected: the host sends
     * request 11, the joiner answers any pending request, and both wait under the timeout. Yes
     * while disconnected ends with a disconnect notice. No or cancel ends multiplayer with an ad.
     */
    private void multiAskUserRematch(final String message) {
        removeCallbacks(RematchTimerTask);

        if (multi) {

            if (!multiAskedUserRematch) {
                multiAskedUserRematch = true;
                multiDismissAlerts();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiAskRematchAlert = new AlertDialog.Builder(Solitaire.appInstance).setTitle(R.string.app_name).setMessage(message + "\n\n" + String.format(resources.getString(R.string.multi_rematch), electroServer.getTheirName())).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeCallbacks(RematchTimerTask);

                                // Connection state at the moment of the click decides whether a
                                // rematch is possible.
                                multiWantRematch = electroServer.isConnected();

                                clearCards();
                                timeLabel.setText(timeString + " 0:00");

                                if (multiWantRematch) {
                                    setMsg(String.format(resources.getString(R.string.multi_rematch_waiting), electroServer.getTheirName()));

                                    // host sends rematch request
                                    if (electroServer.hostIsMe()) {
                                        sendMulti(11);
                                    }
                                    // joiner responds to rematch request
                                    else {
                                        multiRespondRematch();
                                    }

                                    postDelayed(RematchTimerTask, MULTI_REMATCH_TIMEOUT);
                                } else {
                                    multiEndNotify(R.string.multi_opponent_disconnected);
                                }
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeCallbacks(RematchTimerTask);
                                endMultiplayer(true);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeCallbacks(RematchTimerTask);
                                endMultiplayer(true);
                            }
                        }).create();
                        multiAskRematchAlert.setCanceledOnTouchOutside(false);

                        Shared.showDialog(multiAskRematchAlert);

                        //  start the rematch timeout of 45 seconds
                        postDelayed(RematchTimerTask, MULTI_REMATCH_TIMEOUT);
                    }
                });

            }
        }
    }

    private void multiResetRematch() {
        multiAskedUserRematch = false;
        multiWantRematch = false;
        multiReceivedRematch = false;
        multiSentConfirmRematch = false;
    }

    /**
     * Handles the opponent's reply once, and only after our win. Types 5 and 13 carry their time
     * and moves: a later time, or the same time with more moves, is our win, equal is a tie, and
     * anything else a loss. Type 7 is a tie; 6, 8 and 10 are confirmed wins. For example, our 200
     * s against their 210 s is a confirmed win.
     */
    private void confirmMultiWin(EsObject o) {
        if (!multiReceivedWinConfirmation) {
            if (multiMatchEnded) {

                multiReceivedWinConfirmation = true;

                multiUpdateScoreLabel(o);

                setMsgOnUIThread("");

                final int type = o.getInteger("t");
                if (type == 5 || type == 13) {
                    int theirTime = o.getInteger("T");
                    int theirMoves = o.getInteger("M");
                    int theirHints = o.getInteger("H");
                    int theirUndos = o.getInteger("U");

                    String alertMsg;
                    if (theirTime > Score.endTime || (theirTime == Score.endTime && theirMoves > moves)) {
                        alertMsg = String.format(resources.getString(R.string.multi_win_confirmed), electroServer.getTheirName());
                        stats.multiEndMatch(Statistics.MultiEndState.WON_CONFIRMED);
                    } else if (theirTime == Score.endTime && theirMoves == moves) {
                        alertMsg = String.format(resources.getString(R.string.multi_you_tied), electroServer.getTheirName());
                        stats.multiEndMatch(Statistics.MultiEndState.TIED);
                    } else {
                        alertMsg = String.format(resources.getString(R.string.multi_you_lost_detailed), electroServer.getTheirName(), theirMoves, theirTime / 60, theirTime % 60, theirHints, theirUndos);
                        stats.multiEndMatch(Statistics.MultiEndState.LOST);
                    }

                    multiAskUserRematch(alertMsg);
                } else if (type == 7) {
                    stats.multiEndMatch(Statistics.MultiEndState.TIED);
                    multiAskUserRematchFormat(R.string.multi_you_tied);
                } else if (type == 8 || type == 10 || type == 6) {
                    stats.multiEndMatch(Statistics.MultiEndState.WON_CONFIRMED);

                    // If the opponent left during auto-complete there is no one to rematch, so the
                    // notice ends multiplayer.
                    if (multiReceivedDisconnectWhileCompleting) {
                        multiEndNotify(String.format(resources.getString(R.string.multi_win_confirmed), electroServer.getTheirName()) + "\n\n" + String.format(resources.getString(R.string.multi_opponent_disconnected), electroServer.getTheirName()));
                    } else {
                        multiAskUserRematchFormat(R.string.multi_win_confirmed);
                    }
                } else {
                    multiEndNotify(R.string.multi_opponent_disconnected);
                }
            }
        }
    }

	/**
	 * Decides the result when the opponent reports a win first. We win only if we also finished
	 * with less time, or the same time and fewer moves, and then reply 13 with our numbers. A tie
	 * replies 7 and their win replies 6. For example, both at 180 s with our 90 moves against
	 * their 95: we win.
	 */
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
			alertMsg = String.format(resources.getString(R.string.multi_you_lost_detailed), electroServer.getTheirName(), theirMoves, theirTime/60, theirTime%60, theirHints, theirUndos);
			stats.multiEndMatch(Statistics.MultiEndState.LOST);
		}
		// Every reply carries our score so the opponent's label can update.
		oReply.setInteger("S", Score.stdScore);
		electroServer.sendData(oReply);
		multiUpdateScoreLabel(o);
		multiAskUserRematch(alertMsg);
	}

	/**
	 * Called by both players once they share a deck. In a match deal(true) does not reshuffle, so
	 * the exchanged order is what gets dealt.
	 */
	private void multiDeal() {
		multiDealtHand = true;
		multiDealtFirstHand = true;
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

	/**
	 * Leaves match mode. It closes the connection, resets match state, zeroes the clock and moves,
	 * and on the UI thread resets the labels and clears the cards unless a hand is mid-deal. With
	 * displayAd it shows an ad unless the first ad is being skipped.
	 */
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
					// A hand still animating is not cleared while its cards are in flight.
					if (!multiDealtHand || multiFinishedDealingHand) {
						clearCards();
					}
					toolbar.show(false);
				}
		    }
		});
	    if (displayAd) {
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

	/**
	 * Every message carries its type under key t.
	 */
	private void sendMulti(int msgType, EsObject o) {
		if (o == null) {
			o = new EsObject();
		}
		o.setInteger("t", msgType);
		electroServer.sendData(o);
	}

	/**
	 * Sends the draw mode, the numeric game id (0 when the id is not a number) and the compact
	 * deck as message 2.
	 */
	private void sendMultiGame() {
		EsObject o = new EsObject();
		o.setBoolean("D3", drawThree);
		int gidNumeric = 0;
		try {
			gidNumeric = Integer.parseInt(deck.getGid());
		} catch (Exception e) {}
		o.setInteger("GI", gidNumeric);
		o.setByteArray("D", deck.encodeDeckCompact());
		sendMulti(2, o);
	}

	/**
	 * Win report (type 5) with the numbers checkMultiWin compares.
	 */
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

	/**
	 * Message 3 with moves, cards not yet on foundations and score. For example, 20 cards on the
	 * foundations sends C = 32. Its arrival also keeps the opponent's stats timeout from firing.
	 */
	private void sendMultiStats() {
		if (multiLastSentScore == Score.score) {
		}
		EsObject o = new EsObject();
		o.setInteger("M", moves);
		int cardsLeft = 52;
		for (Foundation f : foundations) {
			cardsLeft -= f.size();
		}
		o.setInteger("C", cardsLeft);
		o.setInteger("S", Score.stdScore);
		sendMulti(3, o);
		multiLastSentScore = Score.stdScore;
	}

	/**
	 * In a match it shows the time left of five minutes and advances the progress bar; reaching
	 * zero ends the match, tells the opponent and asks about a rematch. Otherwise it shows the
	 * time played. The format is m:ss, h:mm:ss from one hour, and dashes past 35999 s. For
	 * example, 3725 s shows 1:02:05.
	 */
	private void updateTimeLabel() {
		if (playingSolution()) {
			return;
		}

		int tot;
		if (multi) {
			tot = (int)(MULTI_TIME_MAX - (SystemClock.uptimeMillis() - gameTimeStarted));
			tot = Math.max(0, tot / 1000);
			// The progress bar is moved only with hardware acceleration. For example, 120 s left
			// sets progress 180000.
			if (multiProgressBar.isHardwareAccelerated()) {
				multiProgressBar.setProgress(MULTI_TIME_MAX - tot * 1000);
			}
			if (!gameOver && tot == 0) {
				// multi game over, time's up
				boolean matchHasAlreadyEnded = multiMatchEnded;
				// Captured first because multiEndMatch sets the flag; only the side whose match
				// had not ended yet asks about a rematch.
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
			if (tot > 35999) {
				timeLabel.setText(timeString + ' ' + '-' + ':' + "--" + ':' + "--");
			}
			else if (hrs > 0) {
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

	/**
	 * Posts TimerTask at once, creating handler if needed, unless the clock is already running for
	 * a live game.
	 */
	public void startTimer() {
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

	/**
	 * Also drops any pending delayed resume, so a stopped clock cannot restart by itself.
	 */
	public void stopTimer() {
		if (handler != null) {
			try {
				handler.removeCallbacks(TimerTask);
			}
			catch (Throwable e) {
				// may be an issue clearing the callbacks
			}
			handler = null;
		}
		if (resumeTimerHandler != null) {
			resumeTimerHandler.removeCallbacksAndMessages(null);
		}
		timerStarted = false;
	}

	/**
	 * Adds the running time to gameTimeElapsed and marks the clock paused. Matches are never
	 * paused.
	 */
	public void pauseTimer() {
		if (!multi) {
			if (resumeTimerHandler == null) {
				resumeTimerHandler = new Handler();
			}
			resumeTimerHandler.removeCallbacksAndMessages(null);
			if (timerStarted && gameTimeStarted > 0) {
				gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
				gameTimeStarted = 0;
				timerPaused = true;
			}
		}
	}

	public void resumeTimer() {
		resumeTimer(true);
	}

	/**
	 * Restarts counting after the delay (3 s by default, 0 when asked), but only if the timer is
	 * running and paused. Any earlier pending resume is dropped.
	 */
	public void resumeTimer(boolean delay) {
		int delayMillis = 0;
		if (delay) {
			// wait a few seconds before the clock resumes
			delayMillis = RESUME_TIMER_DELAY;
		}
		if (resumeTimerHandler == null) {
			resumeTimerHandler = new Handler();
		}
		resumeTimerHandler.removeCallbacksAndMessages(null);
		resumeTimerHandler.postDelayed(
				new Runnable() {
					public void run() {
						if (timerStarted && gameTimeStarted == 0) {
							gameTimeStarted = SystemClock.uptimeMillis();
							timerPaused = false;
							updateTimeLabel();
						}
					}
				}, delayMillis);
	}

	/**
	 * Tries each foundation for one card; an accepted card counts as a move.
	 */
	private boolean	cleanupTryMoveToFoundation(Card c) {
		if (c != null) {
			for(int j = 0; j < FOUND_COUNT; j++) {
				if (foundations[j].add(new CardGroup(c), true)) {
					incMoves();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Yes starts cleanupTask and its sound task on a new handler. No shows the toolbar's complete
	 * button instead. The clock resumes at once for yes and after the delay for no.
	 */
	public void autoComplete(boolean yes) {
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
			resumeTimer(!yes);
		}
	}

	/**
	 * Asks once per deal, and the undo button goes away as soon as the prompt appears. If the
	 * dialog cannot be shown, the answer counts as no.
	 */
	private void askAutoComplete() {
		if (!terminating && Solitaire.appInstance != null && !autoCompleteAsked) {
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
					pauseTimer();
					
				}
			});
			try {
				Shared.showDialog(askAutoCompleteAlert);
			}
			catch (Throwable t) {
				autoComplete(false);
				return;
			}
			// With sounds off, the dialog buttons are silenced too.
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

	/**
	 * Reads the alias ("." if none) and the player id, preferring Alias_UUID over UUID, then tells
	 * the activity.
	 */
	public void aliasChanged() {
		alias = Solitaire.settings.getString("Alias", null);
		if (alias == null) {
			alias = ".";
		}
		uuid = Solitaire.settings.getString("Alias_UUID", null);
		if (uuid == null) {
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
	 * Searches for hint moves. It first records, for each tableau, its last card, the deepest card
	 * of the face-up alternating run ending there (topCard) and that run's length. It then adds,
	 * in order: tableau to foundation, run to tableau, waste to foundation or tableau, a
	 * foundation card back down when that frees a play, runs that uncover a foundation card, and
	 * finally a stock draw or recycle. With onlyCheckForAnyValidMoves it only sets seenValidMove.
	 */
	public void findAllMoves(boolean onlyCheckForAnyValidMoves) {
		int[] topCard = new int[TABLEAU_COUNT];
		int[] botCard = new int[TABLEAU_COUNT];
		int[] movCount = new int[TABLEAU_COUNT];
		int[] botSuit = new int[TABLEAU_COUNT];
		int[] topSuit = new int[TABLEAU_COUNT];
		boolean[] botCardCanGotoFoundation = new boolean[TABLEAU_COUNT];
		int tablIdx, suitTmpA, rankTmpA, suitTmpB, rankTmpB, i, j, k;
		// Starts at 4 and drops for each empty tableau or each tableau whose run top and first
		// card are both kings. At 0, whole-pile runs are no longer suggested.
		int EmptyTableausNeeded = 4;

		for (tablIdx = 0; tablIdx < TABLEAU_COUNT; tablIdx++) {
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
				// For example, a tableau ending 9, 8, 7 in alternating colours gives botCard 7,
				// topCard 9 and movCount 3.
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
				if (topCard[tablIdx] == 13 && tableaus[tablIdx].cards.get(0).getRank() == 13) {
					EmptyTableausNeeded--;
					if (EmptyTableausNeeded < 0) {
						EmptyTableausNeeded = 0;
					}
				}
			}
			else {
				// Empty tableaus are marked with -1 so later rank comparisons never match them.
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
		for (tablIdx = 0; tablIdx < TABLEAU_COUNT; tablIdx++) {
			if (topCard[tablIdx] >= 0) {
				for (j = 0; j < FOUND_COUNT; j++) {
					// Only the first foundation that accepts is suggested. Cards that can go up
					// are remembered for the rule that skips moving a 2.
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
		for (tablIdx = 0; tablIdx < TABLEAU_COUNT; tablIdx++) {
			if (topCard[tablIdx] >= 0) {
				for (j = 0; j < TABLEAU_COUNT; j++) {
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
			for (i = 0; i < FOUND_COUNT; i++) {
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

			// Aces are never suggested from the waste to a tableau, and a king goes to an empty
			// tableau.
			if (c.getRank() >= 2) {
				for (i = 0; i < TABLEAU_COUNT; i++) {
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
				for (i = 0; i < FOUND_COUNT; i++) {
					if (foundations[i].size() != 0) {
						// we have an existing card
						Card c = foundations[i].cards.get(foundations[i].size()-1);
						// we don't want to move pure A or 2 from foundation to tableau ever!
						if (c.getRank() == 1 || c.getRank() == 2) {
							// Aces and 2s never come back down from a foundation.
							continue foundations_loop; // next foundation
						}
						// see if a tableau ends in the next rank of the opposite color
						for (j = 0; j < TABLEAU_COUNT; j++) {
							if (tableaus[j].size() != 0 &&
									botCard[j] == (c.getRank() + 1) &&
									(botSuit[j] % 2) != (c.getSuit() % 2)) {
								// someplace for this foundation card to go
								// is there a tableau sequence that could then be placed on it?
								// the waste card could also be placed on it
								boolean foundMove = false;
								// For example, a 6 comes down onto a 7 of the other colour only if
								// a 5 of the other colour heads a movable run, or sits on the
								// waste.
								for (k = 0; k < TABLEAU_COUNT; k++) {
									if (topCard[k] == (c.getRank() - 1) &&
											(topSuit[k] % 2) != (c.getSuit() % 2) &&
											(movCount[k] != tableaus[k].size() || EmptyTableausNeeded > 0)) {
										foundMove = true;
									}
								}
								if (foundMove ||
										(waste.size() != 0 &&
										waste.getCards().get(waste.size() - 1).getRank() == (c.getRank() - 1) &&
										waste.getCards().get(waste.size() - 1).getSuit() % 2 != (c.getSuit() % 2) &&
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
		for(tablIdx = 0; tablIdx < TABLEAU_COUNT; tablIdx++) {
			if ( topCard[tablIdx] >= 0 &&
					movCount[tablIdx] >= 2) {
				// Cards are walked upward from just above the last card until a face-down card is
				// reached.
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

					for(j = 0; j < FOUND_COUNT; j++) {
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
					for (j = 0; j < TABLEAU_COUNT; j++) {
						if (botCard[j] >= 0 &&
								tablIdx != j && // can't move onto it's self
								botCard[j] == cardBelow.getRank() + 1 && // is last card at right rank
								cardBelow.getSuit() % 2 != botSuit[j] % 2) { // is last card right color
							// Moves the cards below c, so c becomes the last card and can go up
							// next.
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
			// Reached only when nothing else was found and the current pass through the stock has
			// not already come up empty.
			if (stock.size() >= 1) {
				addHintMove(1, stock, waste, false);
			}
			else if (!Score.stockBlocked() && (waste.size() > 3 || !drawThree && waste.size() > 1)) {
				addHintMove(0, waste, stock, false);
			}
		}
	}

   // Debug hook; does nothing in this build
   private void debugWinCheck(){
   }

   /**
    * Builds a hint from the last cardCnt cards of the source; a count of 0 for a recycle gives an
    * empty group. Hints are shown by index, so they appear in the order found.
    */
   public void addHintMove(int cardCnt, CardStack sourceStack, CardStack targetStack, boolean onlyCheckForAnyValidMoves){
      // If seeing if any valid moves exist then just set seenValidMove and return
      if (onlyCheckForAnyValidMoves){
         seenValidMove = true;
         return;
      }

      CardGroup cg = new CardGroup();
      for (int i = sourceStack.size() - cardCnt; i < sourceStack.size(); i++){
         cg.add(sourceStack.get(i));
      }
      HintMove hm = new HintMove(cg, sourceStack, targetStack, imageManager, getContext(), main);
      hm.setAnimationListener(this);
      hintMoves.push(hm);
   }

   /**
    * A stock flip goes to cycle tracking. Any other move that does not end in the stock restarts
    * the cycle from the current waste size.
    */
   private void updateHintsAfterMoveMade(Move move, boolean isUndo){
      if (move.fromStack == STOCK && move.toStack == WASTE){
         // stock flip
         updateHintsAfterStockFlip(move, isUndo);
      } else if (move.toStack != STOCK){
         cycleStartWasteSize = waste.size();
         seenValidMove = false;
         cycledThroughEntireStock = false;
      }
   }

   // Only call for stock flip moves
   private void updateHintsAfterStockFlip(Move move, boolean isUndo){
      // Checks whether the flip exposed a move. If not, the cycle is complete once the waste size
      // returns to where the cycle began. For example, with a cycle start of 10, a one-card flip
      // from 9 to 10 after a recycle meets 10 > 9 and 10 <= 10, so the cycle is done.
      if (seenValidMove || cycledThroughEntireStock){
         // Don't need to do anything. Already cycled through everything looking for moves
         // or already found a valid move
         return;
      }

      findAllMoves(true);

      // Can only have cycled through entire stock if number of flips equals cards in waste
      // If it is undo then update cycleStartWasteSize and return
      if (isUndo){
         // An undone flip moves the cycle start back by the cards it returned.
         cycleStartWasteSize = waste.size() - move.count;
         return;
      }

      if (cycleStartWasteSize <= 0){
         // Start counting the cycle from the current waste size
         cycleStartWasteSize = waste.size();
      } else if (cycleStartWasteSize > (waste.size() - move.count) && cycleStartWasteSize <= waste.size()){
         // If didn't see a move then did cycle through entire stock
         cycledThroughEntireStock = true;
      }
   }

   /**
    * Player hint request. It clears earlier hints, counts the request in stats, searches all moves
    * and shows the first. The rest follow through HintTimerTask.
    */
   public void hints() {
      if (gameOver || dealing || completing || (multi && multiMatchEnded))
         return;

      stopHintsIfActive();

      stats.incHints();

      //remove previous hint cards on screen if there are any
      for (int i = hintNum; i < hintMoves.size(); i++){
         hintMoves.get(i).remove(main);
      }
      // Overlays from hintNum on are removed before the list is emptied.
      hintMoves.clear();

      //find some moves
      findAllMoves(false/*full*/);
      // Repeated taps without a move build toward the stuck-player prompt.
      numHintTapsInARow++;
      hintNum = 0;
      hintTimer();

      Solitaire.logEvent("ToolbarHint");

      debugWinCheck();
   }

   public void refreshTray() {
      if (crossPromoTray != null)
         try {
            crossPromoTray.layoutViews();
         }
         catch (Throwable e){}
   }

   public CrossPromoTray getCrossPromoTray(){
      return crossPromoTray;
   }

   public static void hideCrossPromoTray(){
      if (Solitaire.mwview != null && Solitaire.mwview.getCrossPromoTray() != null){
         Solitaire.mwview.getCrossPromoTray().hide();
      }
   }

   /**
    * Registers a tray entry and a congratulations entry for each promoted game. Ad parameters then
    * decide whether promotion is on and which games each list shows; the default list is spider
    * and freecell.
    */
   private void initCrossPromo() {
      List<CrossPromoButtonData> crossPromoButtons = new ArrayList<CrossPromoButtonData>();

      int[] trayImageSizes = new int[]{48, 64, 96, 128};

      crossPromoButtons.add(new CrossPromoButtonData("freecell", R.string.freecell_app_name,
            "com.cyreno.freecell", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_freecell_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("freecell", R.string.freecell_app_name,
            "com.cyreno.freecell", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_freecell))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("spider", R.string.spider_app_name,
            "com.cyreno.spider", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_spider_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("spider", R.string.spider_app_name,
            "com.cyreno.spider", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_spider))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("match_and_rescue", R.string.match_rescue_app_name_short,
            "com.cyreno.MatchAndRescue", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_match_rescue_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_MATCH_RESCUE_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("match_and_rescue", R.string.match_rescue_app_name,
            "com.cyreno.MatchAndRescue", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_match_rescue))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_MATCH_RESCUE_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tri_peaks", R.string.tri_peaks,
            "com.cyreno.TriPeaksFree", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_tri_peaks_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_TRAY&network_id=69&device_id=%s&site_id=none-provided")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tri_peaks", R.string.tri_peaks,
            "com.cyreno.TriPeaksFree", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_tri_peaks))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_CONGRATS&network_id=69&device_id=%s&site_id=none-provided")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("pyramid", R.string.pyramid,
            "com.cyreno.PyramidFree", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_pyramid_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_PYRAMID_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("pyramid", R.string.pyramid,
            "com.cyreno.PyramidFree", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_pyramid))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_PYRAMID_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle", R.string.jigsaw_puzzle_short,
            "com.criticalhitsoftware.jigsawpuzzle", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_jigsaw_puzzle_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle", R.string.jigsaw_puzzle,
            "com.criticalhitsoftware.jigsawpuzzle", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("gin_rummy", R.string.gin_rummy,
            "com.cyreno.GinRummy", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_gin_rummy_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_GIN_RUMMY_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(14)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("gin_rummy", R.string.gin_rummy,
            "com.cyreno.GinRummy", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_gin_rummy))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_GIN_RUMMY_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(14)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_1", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_destination_sol_1_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_1_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_2", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_destination_sol_2_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_2_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_1", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_destination_sol_1))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_1_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_2", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_destination_sol_2))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_2_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("crown", R.string.crown,
            "com.cyreno.CrownSolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_crown))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_CROWN_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("slots", R.string.slots,
            "com.cyreno.Slots", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_slots))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SLOTS_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tropical_treats", R.string.tropical_treats,
            "com.cyreno.TropicalTreats", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_tropical_treats))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TROPICAL_TREATS_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(22)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle_underground", R.string.jigsaw_puzzle_short,
            "com.criticalhitsoftware.jigsawpuzzle.underground", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_jigsaw_puzzle_", trayImageSizes))
            .setAttributionUrlDefault("")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_UNDERGROUND_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle_underground", R.string.jigsaw_puzzle,
            "com.criticalhitsoftware.jigsawpuzzle.underground", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
            .setAttributionUrlDefault("")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_UNDERGROUND_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      boolean crossPromoEnabled = true;
      String crossPromoTrayAppsString = "spider freecell";
      String crossPromoCongratsAppsString = "spider freecell";

      if (Solitaire.getAdParams() != null){
         crossPromoEnabled = Solitaire.getAdParams().getBool("CrossPromo", crossPromoEnabled);
         crossPromoTrayAppsString = Solitaire.getAdParams().getString("CrossPromoTray", crossPromoTrayAppsString);
         crossPromoCongratsAppsString = Solitaire.getAdParams().getString("CrossPromoCongrats", crossPromoCongratsAppsString);
      }

      // The single enabled flag controls both the tray and the congratulations lists.
      CrossPromo.instance().init(crossPromoEnabled, crossPromoEnabled, crossPromoTrayAppsString, crossPromoCongratsAppsString, crossPromoButtons);
   }

   /**
    * Shows the toolbar badge when ad params give a badge id different from the last viewed one.
    * Not in the first three days after install, and not before the alternate promo icons are
    * ready.
    */
   public void showCrossPromoBadge() {
      if (tapdaqCrossPromo != null && tapdaqCrossPromo.shouldUseTapdaqCrossPromo() && !tapdaqCrossPromo.tapdaqCrossPromoIconsReady()) // Don't show before the Tapdaq icons are ready
         return;

      long installTimeStamp = Solitaire.settings.getLong("NewInstallTimestamp", 0L);
      long showInstructionsMinTime = Shared.MILLIS_IN_A_DAY * DAYS_SINCE_INSTALL_DELAY; // Don't show badge for first 3 days of installation

      if (Solitaire.getAdParams() != null && System.currentTimeMillis() - installTimeStamp >= showInstructionsMinTime){
         String badgeID = Solitaire.getAdParams().getString("TrayBadgeStringID", null);
         String badgeIDSaved = Solitaire.settings.getString("TrayBadgeViewedID", null);
         if (badgeID != null && !badgeID.equals(badgeIDSaved)){
            toolbar.showCrossPromoBadge();
         }
      }
   }

   /**
    * Stores the current badge id as viewed so the same badge does not come back.
    */
   public void hideCrossPromoBadge() {
      if (toolbar.crossPromoBadgeShown){
         toolbar.hideCrossPromoBadge();
         if (Solitaire.getAdParams() != null) {
            String badgeID = Solitaire.getAdParams().getString("TrayBadgeStringID", "");
            String badgeIDSaved = Solitaire.settings.getString("TrayBadgeViewedID", "");
            if (!badgeID.equals(badgeIDSaved)) {
               // Save that the badge has been viewed for the current string Id
               Solitaire.settings.edit().putString("TrayBadgeViewedID", badgeID).apply();
            }
         }
      }
   }

    /**
     * Moves every card to the foundations by scanning the stacks repeatedly with animations off,
     * sets 150 moves, 90 s and a random score bonus, then runs the win check 750 ms later.
     */
    public void debugWin()
    {
        stopHintsIfActive();

        int oldAnimSetting = animationsAndSounds;
        animationsAndSounds = 0;

        int cardsLeft;
        // Each pass moves at most one card per stack, so the loop repeats until no card is left
        // outside the foundations.
        do
        {
            cardsLeft = 0;

            for (CardStack cs : allStacks)
            {
                if (!cs.getClass().equals(Foundation.class))
                {
                    cardsLeft += cs.cards.size();

                    for (int i = 0; i < cs.cards.size(); i++)
                    {
                        boolean breakOut = false;

                        for (Foundation f : foundations)
                        {
                            if (f.add(new CardGroup(cs.cards.get(i)), true))
                            {
                                breakOut = true;

                                break;
                            }
                        }

                        if (breakOut)
                        {
                            break;
                        }
                    }
                }
            }
        } while (cardsLeft > 0);

        moves = 150;
        gameTimeStarted = SystemClock.uptimeMillis() - 90000;
        Score.stdScore += (int)(Math.random() * 300);
        Score.score = Score.stdScore;

        animationsAndSounds = oldAnimSetting;
        // gameOver is held true until the posted check, which resets it so checkGameOver does not
        // return early.
        gameOver = true;

        Shared.postDelayed(new Runnable() {
            public void run()
            {
                gameOver = false;
                checkGameOver();
            }
        }, 750);
    }

    /**
     * Shows the hint text (draw, recycle, or move n of m) and animates the hint. hintNum advances
     * even if showing fails.
     */
    public void showMove(HintMove hm)
    {
        try
        {
            if (hm.sourceStack.getClass().equals(Stock.class) && hm.destStack.getClass().equals(Waste.class))
            {
                // Draw
                displayHintMessage(context.getString(R.string.draw), 1300, false);
            }
            else if (hm.isRecycleHint)
            {
                // Recycle Deck
                displayHintMessage(context.getString(R.string.recycleDeck), 1300, false);
            }
            else if (hm.destStack != hm.sourceStack)
            {
                // Move
                String moveText = "";

                moveText += context.getString(R.string.move);
                // For example, the first of three hints reads move 1 of 3.
                moveText += " " + (hintNum + 1) + " ";
                moveText += context.getString(R.string.of);
                moveText += " " + hintMoves.size();

                displayHintMessage(moveText, 1300, false);
            }

            hm.animateHint();
        }
        catch (Throwable t) {}

        hintNum++;
    }

    public void showNoMoves()
    {
        try
        {
            displayHintMessage(resources.getString(R.string.nomoremoves), 2600, true);
        }
        catch (Throwable t) {}
    }

    /**
     * Asks the daily calendar whether to show its prompt, passing three or more hint taps as the
     * stuck signal. When the prompt shows, the tap run resets and the prompt is marked shown for
     * this deal.
     */
    public boolean checkForNoMoreMovesPrompt()
    {
        final boolean showingNoMoreMovesPrompt =  DailyCalendar.showDailyChallengesNoMoreMovesPromptIfNeeded(numHintTapsInARow >= 3, 500);

        if(showingNoMoreMovesPrompt)
        {
            numHintTapsInARow = 0;
            shownDailyNoMoreMovesPromptThisDeal = true;
        }

        return showingNoMoreMovesPrompt;
    }

    /**
     * Shows the first hint and enters hint mode, or the no-moves text when the search found
     * nothing.
     */
    public void hintTimer()
    {
        if (hintMoves != null)
        {
            if (handler == null)
            {
                handler = new Handler();
            }

            if (hintMoves.size() == 0)
            {
                checkForNoMoreMovesPrompt();

                showNoMoves();
            }

            if (hintMoves.size() > 0)
            {
                hintsActive = true;

                HintMove hm = hintMoves.get(0);

                showMove(hm);
            }
        }
    }

    /**
     * Centres the text at two thirds of the screen height. With delay, it fades after duration.
     * For example, mw 1080 and text 400 px wide give msgx 340, so the label is at x 170 with width
     * 740.
     */
    private void displayHintMessage(String s, int duration, boolean delay)
    {
        Paint p = new Paint();

        p.setTextSize(hintLabel.getTextSize());

        float msgx = mw/2 - p.measureText(s)/2f;

        if (msgx < 0)
        {
            msgx = 0;
        }

        hintLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, ViewGroup.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh*2/3));
        hintLabel.setText(s);

        hintLabel.bringToFront();

        // A fade still running would hide the new text, so it is cancelled and the alpha reset.
        if (hintLabelAnimator != null)
        {
            hintLabelAnimator.cancel();
            hintLabelAnimator = null;
        }

        hintLabel.setAlpha(1);

        if (delay)
        {
            setHintTextLength(duration);
        }
    }

    /**
     * Schedules HintTextTask to fade the label after duration milliseconds.
     */
    public void setHintTextLength(int duration)
    {
        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(HintTextTask, duration);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fadeOutHintText()
    {
        hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
        hintLabelAnimator.setDuration(200);
        hintLabelAnimator.start();
    }

    /**
     * Restarts the 15 s idle wait before an automatic hint; any pending start is dropped first.
     */
    public void resetAutoHintTimer()
    {
        try
        {
            if (autoHintsHandler == null)
            {
                autoHintsHandler = new Handler();
            }

            autoHintsHandler.removeCallbacks(AutoHintStartTask);
            autoHintsHandler.postDelayed(AutoHintStartTask, AUTO_HINT_DELAY); // 15 seconds
        }
        catch (Throwable t) {}
    }

    /**
     * Ends any match, frees the cards, stacks, deck and images, and releases the audio players and
     * sound pool. Posted runnables see terminating and stop.
     */
    public void terminate()
    {
        terminating = true;

        if (multi)
        {
            endMultiplayer(false);
        }

        if (cards != null)
        {
            for (int i = 0; i < cards.length; i++)
            {
                if (cards[i] != null)
                {
                    cards[i].terminate();
                }

                // Slots are nulled even when a card was already gone.
                cards[i] = null;
            }
        }

        if (allStacks != null)
        {
            for (int i = 0; i < allStacks.length; i++)
            {
                allStacks[i].clear();
                allStacks[i].terminate();
            }
        }

        if (deck != null)
        {
            deck.clear();
        }

        cards = null;

        if (imageManager != null)
        {
            imageManager.clear();
        }

        imageManager = null;
        deck = null;

        if (undos != null)
        {
            undos.clear();
        }

        undos = null;
        stock = null;
        waste = null;
        allStacks = null;
        foundations = null;
        tableaus = null;
        stats = null;

        if (soundPool != null)
        {
            soundPool.release();
        }
        if (oldShuffleSound != null)
        {
            oldShuffleSound.release();
        }
        if (newDealSound != null)
        {
            newDealSound.release();
        }
        if (shuffleSound != null)
        {
            shuffleSound.release();
        }

        context = null;
    }

    //------------------------------------------------------------------------------------------
    //	Particles and Glows
    //------------------------------------------------------------------------------------------

    private void loadParticlesAndGlows()
    {
        // Loads once. Sixteen views per suit cover the largest burst of 16 particles over four
        // sides.
        if (animationsAndSounds != 0 && !particlesAndGlowsLoaded)
        {
            try
            {
                spadeParticleDrawable = resources.getDrawable(R.drawable.spadeparticle);
                diamondParticleDrawable = resources.getDrawable(R.drawable.diamondparticle);
                heartParticleDrawable = resources.getDrawable(R.drawable.heartparticle);
                clubParticleDrawable = resources.getDrawable(R.drawable.clubparticle);
                redGlowDrawable = resources.getDrawable(R.drawable.foundationglowred);
                blackGlowDrawable = resources.getDrawable(R.drawable.foundationglowblack);

                spadeParticles = new ArrayList<ImageView>();
                diamondParticles = new ArrayList<ImageView>();
                heartParticles = new ArrayList<ImageView>();
                clubParticles = new ArrayList<ImageView>();

                for (int ii = 0; ii < 16; ii++)
                {
                    ImageView spadePart = new ImageView(getContext());
                    spadePart.setImageDrawable(spadeParticleDrawable);
                    spadePart.setVisibility(View.INVISIBLE);
                    main.addView(spadePart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    spadeParticles.add(spadePart);

                    ImageView diamondPart = new ImageView(getContext());
                    diamondPart.setImageDrawable(diamondParticleDrawable);
                    diamondPart.setVisibility(View.INVISIBLE);
                    main.addView(diamondPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    diamondParticles.add(diamondPart);

                    ImageView heartPart = new ImageView(getContext());
                    heartPart.setImageDrawable(heartParticleDrawable);
                    heartPart.setVisibility(View.INVISIBLE);
                    main.addView(heartPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    heartParticles.add(heartPart);

                    ImageView clubPart = new ImageView(getContext());
                    clubPart.setImageDrawable(clubParticleDrawable);
                    clubPart.setVisibility(View.INVISIBLE);
                    main.addView(clubPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    clubParticles.add(clubPart);
                }

                particlesAndGlowsLoaded = true;
            }
            catch (Throwable t) {}
        }
    }

    //------------------------------------------------------------------------------------------
    //	Sound Methods
    //------------------------------------------------------------------------------------------

    private void loadSounds()
    {
        // Loads on a background thread: the classic set once, and the richer set when new sounds
        // are on and not yet loaded. loadingSounds keeps loads from overlapping.
        if ((sounds) && (!loadingSounds))
        {
            if ((!newSoundsLoaded) && (!soundsLoaded || useNewSounds))
            {
                loadingSounds = true;

                new Thread(new Runnable() {
                    public void run()
                    {
                        try
                        {
                            if ((loadingSounds) && ((!soundsLoaded) || ((!newSoundsLoaded) && (useNewSounds))))
                            {
                                if (!soundsLoaded)
                                {
                                    oldShuffleSound = MediaPlayer.create(getContext(), R.raw.shuffle1);
                                    classicCardMoveSound = soundPool.load(getContext(), R.raw.classiccardmovesound, 1);
                                }

                                if (useNewSounds)
                                {
                                    shuffleSound = MediaPlayer.create(getContext(), R.raw.newshuffle1);
                                    newDealSound = MediaPlayer.create(getContext(), R.raw.newdeal);
                                    tapMoveSound = soundPool.load(getContext(), R.raw.flingcard1, 1);
                                    dropCardSound = soundPool.load(getContext(), R.raw.dropcard, 1);
                                    undoSound = soundPool.load(getContext(), R.raw.undo, 1);
                                    victorySound = soundPool.load(getContext(), R.raw.victory, 1);
                                    shakeSound = soundPool.load(getContext(), R.raw.error, 1);

                                    autoCompleteSound = soundPool.load(getContext(), R.raw.harp_flourish_1, 1);

                                    scoreSounds[0] = soundPool.load(getContext(), R.raw.score1, 1);
                                    scoreSounds[1] = soundPool.load(getContext(), R.raw.score2, 1);
                                    scoreSounds[2] = soundPool.load(getContext(), R.raw.score3, 1);
                                    scoreSounds[3] = soundPool.load(getContext(), R.raw.score4, 1);
                                    scoreSounds[4] = soundPool.load(getContext(), R.raw.score5, 1);
                                    scoreSounds[5] = soundPool.load(getContext(), R.raw.score6, 1);
                                    scoreSounds[6] = soundPool.load(getContext(), R.raw.score7, 1);
                                    scoreSounds[7] = soundPool.load(getContext(), R.raw.score8, 1);
                                    scoreSounds[8] = soundPool.load(getContext(), R.raw.score9, 1);
                                    scoreSounds[9] = soundPool.load(getContext(), R.raw.score10, 1);

                                    stockFlipSounds[0] = soundPool.load(getContext(), R.raw.flingcard1, 1);
                                    stockFlipSounds[1] = soundPool.load(getContext(), R.raw.flingcard2, 1);
                                    currStockFlipSound = 0;

                                    newSoundsLoaded = true;
                                }

                                soundsLoaded = true;
                            }
                        }
                        catch (Throwable t) {}

                        loadingSounds = false;
                    }
                }).start();
            }
        }
    }

    public int loadSoundPoolSound(int resourceID)
    {
        return soundPool.load(getContext(), resourceID, 1);
    }

    /**
     * Rewinds and starts the player. A failure is logged and returns false, which makes
     * resumeDealSequence skip its wait.
     */
    public boolean playMediaPlayerSound(MediaPlayer sound, String logTag)
    {
        boolean played = false;

        if (sounds)
        {
            try
            {
                sound.seekTo(0);
                sound.start();

                played = true;
            }
            catch (Exception ex)
            {
                Log.e(logTag, "Exception", ex);
            }
        }

        return played;
    }

    /**
     * Returns false when sounds are off or the pool refuses the play (stream id 0); otherwise
     * remembers the stream.
     */
    public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops)
    {
        boolean played = false;

        if (sounds)
        {
            try
            {
                int streamID = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1);

                if (streamID == 0)
                {
                    return played;
                }
                else
                {
                    lastStreamPlayed = streamID;
                }
            }
            catch (Throwable t) {}

            played = true;
        }

        return played;
    }

    public boolean playDealSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playMediaPlayerSound(newDealSound, "newDealSound");
        }

        return played;
    }

    /**
     * A replay deals the same order, so no shuffle sound plays and the deal starts at once.
     */
    private boolean playShuffleSound()
    {
        if (replayed)
        {
            return false;
        }

        boolean played = false;

        if (useNewSounds)
        {
            played = playMediaPlayerSound(shuffleSound, "shuffleSound");
        }
        else
        {
            played = playMediaPlayerSound(oldShuffleSound, "oldShuffleSound");
        }

        return played;
    }

    /**
     * Alternates between the two flip sounds. For example, index 0 plays sound 0 and becomes 1,
     * and the next call plays sound 1.
     */
    private boolean playStockFlipSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            currStockFlipSound = currStockFlipSound % 2;
            played = playSoundPoolSound(stockFlipSounds[currStockFlipSound++], 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    /**
     * Classic sounds play only during auto-complete; new sounds follow the intensity level.
     */
    public boolean playScoreSound(boolean duringAutocomplete)
    {
        boolean played = false;

        if (useNewSounds)
        {
            int soundToPlay = getScoreSoundToPlay();
            played = playSoundPoolSound(soundToPlay, 1f, 0);

            if (highestIntensity)
            {
                lastAutoCompleteStreamPlayed = lastStreamPlayed;
            }
        }
        else
        {
            if (duringAutocomplete)
            {
                played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
            }
        }

        return played;
    }

    public boolean playDropCardSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(dropCardSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playShakeSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(shakeSound, 1f, 0);
        }

        return played;
    }

    public boolean playTapMoveSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(tapMoveSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playUndoSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(undoSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playVictorySound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(victorySound, 1f, 0);
        }

        return played;
    }

    /**
     * Wait lengths matched to the shuffle sounds: 650 ms for the new one, 800 ms for the classic.
     * 0 when the player is missing.
     */
    private int getShuffleSoundDuration()
    {
        int duration = 0;

        if (useNewSounds)
        {
            if (shuffleSound != null)
            {
                duration = 650;
            }
        }
        else
        {
            if (oldShuffleSound != null)
            {
                duration = 800;
            }
        }

        return duration;
    }

    /**
     * Also sets highestIntensity. At maximum intensity during auto-complete it returns the
     * flourish. Otherwise it returns the score sound at level minus one, or the first one at level
     * 0. For example, level 4 plays scoreSounds[3].
     */
    private int getScoreSoundToPlay()
    {
        if (celebrationIntensityLevel < MAX_CELEBRATION_INTENSITY) {
            highestIntensity = false;
        }
        else {
            highestIntensity = true;
        }

        return ((completing) && (highestIntensity))
                ? autoCompleteSound
                : ((celebrationIntensityLevel >= 1) && (celebrationIntensityLevel <= NUM_SCORE_SOUNDS))
                ? scoreSounds[celebrationIntensityLevel - 1]
                : scoreSounds[0];
    }

    /**
     * Stops the last flourish stream when a win cuts auto-complete short.
     */
    private void cancelAutocompleteSound()
    {
        try
        {
            if ((sounds) && (useNewSounds))
            {
                soundPool.stop(lastAutoCompleteStreamPlayed);
            }
        }
        catch (Throwable t) {}
    }

    //------------------------------------------------------------------------------------------
    //	Animations
    //------------------------------------------------------------------------------------------

    public void incrementCelebrationIntensityLevel()
    {
        // Restarts from 0 after 8 s without a change, then adds one, up to 9. For example, at
        // level 3 with a gap of 10 s, the next call gives 1.
        long now = SystemClock.elapsedRealtime();

        if (now - lastIntensityChangeTime > INTENSITY_RESET_AFTER_MILLIS) // 8 Seconds in milliseconds
        {
            celebrationIntensityLevel = 0;
        }

        lastIntensityChangeTime = now;
        celebrationIntensityLevel = (celebrationIntensityLevel + 1 <= MAX_CELEBRATION_INTENSITY)
                ? celebrationIntensityLevel + 1
                : MAX_CELEBRATION_INTENSITY;
    }

    /**
     * Used by undo from a foundation; it stays at 0 or above and refreshes the reset clock.
     */
    public void decrementCelebrationIntensityLevel()
    {
        lastIntensityChangeTime = SystemClock.elapsedRealtime();
        celebrationIntensityLevel = (celebrationIntensityLevel - 1 < 0)
                ? 0
                : celebrationIntensityLevel - 1;
    }

    /**
     * Celebrates a foundation landing with a glow, particles and, outside auto-complete, a score
     * sound. During auto-complete only every other card (counts 0, 2, 4...) celebrates, and
     * cleanupSoundTask plays the sounds instead.
     */
    private void finishFoundationAnimation(Card c)
    {
        if (!playingSolution())
        {
            if (!gameOver)
            {
                if (animationsAndSounds == 1)
                {
                    if ((!completing) || (celebrationCountAutoComplete++ % 2 == 0)) // celebrate only every other card during autocomplete
                    {
                        incrementCelebrationIntensityLevel();

                        try
                        {
                            makeGlowBehindCard(c);
                            generateParticleBurst(c);
                        }
                        catch (Throwable t) {}

                        if (!completing)
                        {
                            playScoreSound(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a glow 15% of the card's larger side beyond each edge, raises the card (and its stack's
     * last card) above it, and fades it out over a second before removing it. For example, a 150 x
     * 210 card gets a 31 px margin, so the glow is 212 x 272. Suits 2 and 4 use the red glow.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void makeGlowBehindCard(final Card c)
    {
        try
        {
            Drawable imageDrawable;

            switch (c.getSuit())
            {
                // red suits
                case 2:
                case 4:
                    imageDrawable = redGlowDrawable;
                    break;

                default:
                    imageDrawable = blackGlowDrawable;
                    break;
            }

            final ImageView glow = new ImageView(main.getContext());
            glow.setImageDrawable(imageDrawable);

            int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
            final int glowMargin = (int) (0.15 * dominantCardDimensionSize);

            main.addView(glow, new AbsoluteLayout.LayoutParams(c.getW() + 2 * glowMargin, c.getH() + 2 * glowMargin, c.getCardX() - glowMargin, c.getCardY() - glowMargin));

            c.bringToFront();

            if (c.getStack().getLastCard() != c)
            {
                c.getStack().getLastCard().bringToFront();
            }

            MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();

            float initialAlpha = RandomUtil.getRandomFloatFromSlice(0.5f, 1f, 10, celebrationIntensityLevel);

            if (!MWViewPropertyAnimatorManager.useFallback)
            {
                glow.setAlpha(initialAlpha);
            }

            MWViewPropertyAnimator fade = am.makeAnimation(glow, null, "")
                    .setDuration(1000)
                    .alpha(0, initialAlpha)
                    .onCompletion(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            main.removeView(glow);
                        }
                    });

            fade.start();
        }
        catch (Throwable t)
        {
            Log.i("MWView", "Exception", t);
        }
    }

  /**
   * Takes 8 to 16 particles from RandomUtil using half the intensity level, splits them evenly
   * over four sides (at most two per side during auto-complete) and flies each one outward from a
   * card edge along a curve while it fades. A count of 16 at most keeps pool indexes side *
   * perSide + index below 16. For example, 13 particles give 3 per side and indexes 0 to 11.
   */
  @TargetApi(11)
  private void generateParticleBurst(Card c) {
    if(particlesAndGlowsLoaded) {
      int x = c.getCardX();
      int y = c.getCardY();
      int randomDist = RandomUtil.randIntInRange(20, 40);
      int numParticles = RandomUtil.getRandomIntFromSlice(8, 16, 5, celebrationIntensityLevel / 2);
      int numParticlesPerSide = numParticles / 4;
      if(completing) {
        numParticlesPerSide = Math.min(numParticlesPerSide, 2);
      }

      for(int side = 0; side < 4; side++) {
        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        for(int index = 0; index < numParticlesPerSide; index++) {
          ImageView part;
          switch(c.getSuit()) {
            case 2:
              part = diamondParticles.get(side * numParticlesPerSide + index);
              break;
            case 3:
              part = clubParticles.get(side * numParticlesPerSide + index);
              break;
            case 4:
              part = heartParticles.get(side * numParticlesPerSide + index);
              break;
            default:
              part = spadeParticles.get(side * numParticlesPerSide + index);
              break;
          }
          // A reused particle may still be flying from an earlier burst, so its animation ends
          // first.
          am.endAllAnimationsOnView(part);

          int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
          float scale = RandomUtil.getRandomFloatFromSlice(0.9F, 1.9F, 10, celebrationIntensityLevel);
          int particleSize = (int) (dominantCardDimensionSize * 0.15F * scale);
          part.setVisibility(View.VISIBLE);
          part.setLayoutParams(new AbsoluteLayout.LayoutParams(particleSize, particleSize, 0, 0));
          if(!MWViewPropertyAnimatorManager.useFallback) {
            part.setAlpha(1.0F);
          }
          part.bringToFront();

          // The control point is a random spot within one particle size around the card, which
          // bends the curve.
          int randomX = RandomUtil.randIntInRange(0, c.getW() + particleSize * 2) + x - particleSize;
          int randomY = RandomUtil.randIntInRange(0, c.getH() + particleSize * 2) + y - particleSize;
          int duration = RandomUtil.getRandomIntFromSlice(900, 1400, 10, celebrationIntensityLevel);
          int randomArcDistance = RandomUtil.getRandomIntFromSlice(5, 20, 10, celebrationIntensityLevel);
          int cardTop = y;
          int cardBottom = y + c.getH();
          int cardLeft = x;
          int cardRight = x + c.getW();
          Point startPoint;
          Point controlPoint;
          Point endPoint;

          // Each side of the card sends its particles outward: 1 = bottom, 2 = left, 3 = right, otherwise top
          switch(side % 4) {
            case 1: {
              int startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int startY = cardBottom - particleSize;
              int endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int endY = cardBottom - particleSize;
              startPoint = new Point(startX, startY);
              controlPoint = new Point(randomX, endY + randomArcDistance + particleSize);
              endPoint = new Point(endX, endY + randomDist + particleSize);
              break;
            }
            case 2: {
              int startX = cardLeft;
              int startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              int endX = cardLeft;
              int endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              startPoint = new Point(startX, startY);
              controlPoint = new Point(endX - randomArcDistance, randomY);
              endPoint = new Point(endX - randomDist - particleSize, endY);
              break;
            }
            case 3: {
              int startX = cardRight - particleSize;
              int startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              int endX = cardRight - particleSize;
              int endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              startPoint = new Point(startX, startY);
              controlPoint = new Point(endX + randomArcDistance + particleSize, endY);
              endPoint = new Point(endX + randomDist + particleSize, endY);
              break;
            }
            default: {
              int startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int startY = cardTop;
              int endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int endY = cardTop;
              startPoint = new Point(startX, startY);
              controlPoint = new Point(randomX, endY - randomArcDistance);
              endPoint = new Point(endX, endY - randomDist - particleSize);
              break;
            }
          }

          MWViewPropertyAnimator partMotion = am.makeAnimation(part, null, "");
          partMotion.setDuration(duration).alongQuadCurve(startPoint, controlPoint, endPoint).alpha(0.0F, 1.0F);
          final ImageView view = part;
          partMotion.onCompletion(new Runnable() {
            @Override
            public void run() {
              view.setVisibility(View.INVISIBLE);
            }
          });
          partMotion.start();
        }
      }
    }
  }

  /// End Particle Burst

  public static boolean isNewAnimationsAndSoundsOn() {
    return animationsAndSounds == 1;
  }

  public void removeAutoComplete() {
    toolbar.removeAutoComplete();
  }

  public Deck getDeck() {
    return deck;
  }

  public boolean isHardwareAccelerationEnabled() {
    return HW_ACCELERATION_ENABLED;
  }

  public boolean wasDrawNumberChanged() {
    return drawThreeChanged;
  }

  //////////////////////////////////////////
  // Startup Message Logic
  //////////////////////////////////////////

  public void showStartupMessage(boolean causedByNotification) {
    // Shows at most one startup message, in priority order. The daily reminder is wanted when the
    // app was opened normally with no game in progress. If another message took the slot, the
    // reminder is scheduled for when that message box closes, and a rollover message cancels it.
    if(!Solitaire.isNewInstall)  {
      // Need to make sure that holding off on showing the daily challenge reminder until after the message boxes
      // don't obscure the Daily Challenge Reminder message
      boolean showDailyChallengeReminder = false;

      // Don't schedule a reminder if the app was opened from a notification
      if(!causedByNotification && gameOver && shouldShowDailyChallengeReminder()) {
        showDailyChallengeReminder = true;
      }

      if(shouldShowLegalUpdateMessage()) {
        showLegalUpdate();
      } else if (shouldShowModernCardsMessage()) {
        showModernCardsMessage();
      } else if(shouldShowWhatsNewMessage()) {
        showWhatsNewMessage(false);
      } else if(shouldShowDailyChallengeEventMessage()) {
        showDailyChallengeEventMessage();
      } else if(DailyCalendar.showRolloverMessageIfNeeded()) {  // overrides daily challenge reminder
        showDailyChallengeReminder = false;
      } else if(CrossPromoAppMessage.showCrossPromoMessageIfNeeded()) {
      } else if(shouldShowUpdateVersionPrompt()) {
        showUpdateVersionPrompt();
      } else if(shouldShowHolidayThemeMessage() && showCurrentHolidayThemeMessage()) {
      } else if(shouldShowBackgroundCardBackReminderMessage()) {
        showBackgroundCardBackReminderMessage();
      } else if(showDailyChallengeReminder) {
        showDailyChallengeReminder();
        showDailyChallengeReminder = false;
      } // else no message was shown
      if(showDailyChallengeReminder) {
        scheduleDailyChallengeReminder();
      }
    }
  }

  /**
   * After delay, shows at most one end-of-game message, in priority order.
   */
  public void showGameFinishedMessage(int delay) {
    if(showEndGameFlowMessage) {
      endGameMessageHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          showEndGameFlowMessage = false;

          // *Note - MUST write code like the startup code above - i.e. ELSE IF => only EVER show one of these messages
          if(CrossPromoAppMessage.showCrossPromoMessageIfNeeded()) {
          } else if (shouldShowDailyChallengeReminder()) {
            showDailyChallengeReminder();
          } else if(DailyCalendar.showRolloverMessageIfNeeded()) {
          } else if(shouldShowTryDailyChallengePrompt()) {
            showTryDailyChallengePrompt();
          } else if (shouldShowAppRater()) {
            Solitaire.appRater.showRateDialogIfNeeded();
          } else if(shouldShowFriendPrompter()) {
             Solitaire.friendPrompter.showRateDialogIfNeeded();
          } else {
            showEndGameFlowMessage = true;   // This is a lie, really - we didn't show anything.  But if we don't reset this we can never show anything again.
          }
        }
      }, delay);
    }
  }

  public void cancelGameFinishedMessage() {
    endGameMessageHandler.removeCallbacksAndMessages(null);
  }

  //////////////////////////////////////////
  // Legal Update Dialog
  //////////////////////////////////////////

  private boolean shouldShowLegalUpdateMessage() {
    // Shown once to existing installs until OK is pressed.
    return (!Solitaire.isNewInstall && Solitaire.settings.getBoolean("ShowPrivacyPolicyMessage", true));
  }

  /**
   * OK stores that the message was seen and, outside the EU, enables demographic ads.
   */
  private void showLegalUpdate() {
    try {

      MessageBox privacyPolicyBox = new MessageBox();
      privacyPolicyBox.setTitleText(R.string.message_box_privacy_policy_title);
      privacyPolicyBox.setMainText(R.string.message_box_privacy_policy_body);
      privacyPolicyBox.setButton1(R.string.ok, new Runnable() {
        @Override
        public void run() {
          Solitaire.settings.edit().putBoolean("ShowPrivacyPolicyMessage", false).apply();

          if(!Shared.isCountryInEU(getContext())) {
            Solitaire.allowDemographicAds = true;
            Solitaire.appInstance.adControl.allowDemographicAds();
          }
          Solitaire.logEvent("privacy_ok", true);
        }
      });

      privacyPolicyBox.setMainImage(R.drawable.message_box_thumbs_up);
      privacyPolicyBox.blockCancelFromDismissing();
      privacyPolicyBox.show();
      Solitaire.logEvent("privacy_imp", true);

    }catch(Throwable t){
    }
  }

  //////////////////////////////////////////
  // Modern Card Font Dialog
  //////////////////////////////////////////

  private boolean shouldShowModernCardsMessage() {
    // A player already using the modern face never sees the message.
    boolean result = false;

    if (Solitaire.settings.getString("cfValue", "STD_BOLD").equals("MODERN")) {
      // If they are already using the modern card font, hide this message
      Solitaire.settings.edit().putBoolean("newCardFontMessage", false).apply();
    } else if(!Solitaire.isNewInstall) {
      result = Solitaire.settings.getBoolean("newCardFontMessage", true);
    }
    return result;
  }

  // show [NEW] Card Font message box
  private void showModernCardsMessage() {
    MessageBox mb = new MessageBox();
    mb.setTitleText(R.string.message_box_new_card_font_title);
    mb.setMainImage(R.drawable.message_box_card_font);
    mb.setMainText(R.string.message_box_new_card_font_text);
    mb.setButton1(R.string.message_box_new_card_font_no, new Runnable() {
      @Override
      public void run() {
        showModernCardsFollowUpMessage(false);
      }
    });

    // Yes switches the card face and redraws all 52 cards, then confirms.
    mb.setButton2(R.string.message_box_new_card_font_yes, new Runnable() {
      @Override
      public void run() {
        Solitaire.setCardFace("MODERN", true);

        for (int i = 0; i < 52; i++) {
          try {
            Solitaire.mwview.deck.cards[i].updateCardImages();
            Solitaire.mwview.deck.cards[i].invalidate();
          } catch (Throwable ignore) {
          }
        }

        showModernCardsFollowUpMessage(true);
      }
    });

    mb.setCancelAction(mb.getButton1Action());
    mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
    mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);

    mb.show();

    // Marked as shown once displayed, whatever the answer.
    Solitaire.settings.edit().putBoolean("newCardFontMessage", false).apply();
  }

  // show result of Modern Card Font settings change
  private void showModernCardsFollowUpMessage(boolean activated) {
    MessageBox mb = new MessageBox();
    mb.setMainImage(R.drawable.message_box_card_font);

    if(activated) {
      mb.setTitleText(R.string.message_box_new_card_font_activated_true_title);
      mb.setMainText(R.string.message_box_new_card_font_activated_true);
    } else {
      mb.setTitleText(R.string.message_box_new_card_font_activated_false_title);
      mb.setMainText(R.string.message_box_new_card_font_activated_false);
    }

    mb.setButton1(R.string.ok, null);
    mb.show();
  }

  //////////////////////////////////////////
  // What's New Dialog
  //////////////////////////////////////////

  private boolean shouldShowWhatsNewMessage() {
    return (Solitaire.settings.getBoolean("whatsnew-8", true));
  }

  /**
   * Marked as shown before the dialog is built, so it appears once even if building fails. The
   * clock pauses while it shows.
   */
  public void showWhatsNewMessage(boolean isForced) {
    try {
      setWhatsNewShown();
      Solitaire.logEvent("WhatsNewTheme");

      wnd = new WhatsNewDialog(getContext(), mw, mh, isForced);
      Button button = wnd.findViewById(R.id.whatsNewDoneButton);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissWhatsNew();
        }
      });

      wnd.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          pauseTimer();
        }
      });

      wnd.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          resumeTimer();
        }
      });

      Shared.showDialog(wnd);
    } catch (Throwable ignore) { }
  }

  private void setWhatsNewShown() {
    try {
      Solitaire.settings.edit().putBoolean("whatsnew-8", false).putBoolean("whatsnew-forceShow", false).apply();
    } catch (Throwable ignore) { }
  }

  /**
   * Logs completion unless the player went to the preview, then closes and forgets the dialog.
   */
  public static void dismissWhatsNew() {
    if(wnd != null) {
      if(!wnd.clickedPreview()) {
        Solitaire.logEvent("WhatsNewThemeDone");
      }
      wnd.dismiss();
      wnd = null;
    }
  }

  //////////////////////////////////////////
  // Daily Challenge Dialogs
  //////////////////////////////////////////

  private boolean shouldShowDailyChallengeEventMessage() {
    return currentDailyChallengeEvent.shouldShowLaunchMessage();
  }

  private void showDailyChallengeEventMessage() {
    currentDailyChallengeEvent.showEventMessage();
  }

  public void updateDailyChallengeEventServerDate(DailyChallengeArchive.DailyDate serverDate) {
    currentDailyChallengeEvent.updateCurrentDate(serverDate, true);
  }

  // Update Version Prompt

  private boolean shouldShowUpdateVersionPrompt() {
    // Ad params can request a prompt with a code above 431. A newer code resets the count and
    // shows the prompt at once. Otherwise it shows while the player has declined fewer than three
    // times and the next-day wait has passed.
    if(Solitaire.getAdParams() != null) {
      int updateVersionPromptCode = Solitaire.getAdParams().getInt("UpdatePromptVersionNumber", 0);
      int currentUpdateVersionPromptCode = Solitaire.settings.getInt("UpdateVersionPromptVersion", 0);

      if(updateVersionPromptCode != 0 && updateVersionPromptCode > 431) {

        // if updateVersionPrompt has never been seen before or if it's a new updateVersionPrompt,
        // reset the updateVersionPromptCount to 0 before calculating shouldShow
        // if it's not new and the count is less than 3, then run further logic
        // if the count is 3 or more, shouldShow is false
        if(currentUpdateVersionPromptCode < updateVersionPromptCode) {
          Solitaire.settings.edit().putInt("UpdateVersionPromptVersion", updateVersionPromptCode)
                                   .putInt("UpdateVersionPromptCount", 0)
                                   .putLong("UpdateVersionPromptFutureDate", -1)
                                   .apply();
          return true;
        }

        int updateVersionPromptCount = Solitaire.settings.getInt("UpdateVersionPromptCount", 0);
        if(updateVersionPromptCount < 3) {
          Long updateVersionPromptFutureDate = Solitaire.settings.getLong("UpdateVersionPromptFutureDate", -1);

          if(updateVersionPromptFutureDate <= System.currentTimeMillis()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Declining counts up and waits until the next day; accepting opens the store page and sets the
   * count to 3 so the prompt stops.
   */
  private void showUpdateVersionPrompt() {
    MessageBox mb = new MessageBox();
    mb.setTitleText(R.string.message_box_update_version_title);
    mb.setMainImage(R.drawable.message_box_solitaire_app_icon);
    mb.setMainText(R.string.message_box_update_version_text);
    mb.setButton1(R.string.message_box_update_version_no, new Runnable() {

      @Override
      public void run() {
        Long futureDate = Shared.getFutureDayTime(1, true);
        int timesPrompted = Solitaire.settings.getInt("UpdateVersionPromptCount", 0);
        Solitaire.settings.edit().putInt("UpdateVersionPromptCount", timesPrompted+1).putLong("UpdateVersionPromptFutureDate", futureDate).apply();
      }
    });

    mb.setButton2(R.string.message_box_update_version_yes, new Runnable() {

      @Override
      public void run() {
        Solitaire.logEvent("NewUpdatePrompt_Confirm", true);
        Shared.launchAppStorePage(Solitaire.appInstance, "com.cyreno.solitaire", Solitaire.STORE == 1);
        Solitaire.settings.edit().putInt("UpdateVersionPromptCount", 3).putLong("UpdateVersionPromptFutureDate", -1).apply();
      }
    });

    mb.setCancelAction(mb.getButton1Action());
    mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
    mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);

    mb.show();
    Solitaire.logEvent("NewUpdatePrompt_Show", true);
  }

  // The "It's been a day, remind the user" prompt
  public boolean shouldShowDailyChallengeReminder() {
    // True when notifications are on and the last reminder was before today.
    return DailyCalendar.notificationsEnabled && DailyCalendar.wasLastRemindDateBeforeToday();
  }

  public void showDailyChallengeReminder() {
    DailyChallengePrompt.show();
    DailyCalendar.setLastRemindDateToToday();
  }

  // Shows the reminder once a message box is dismissed
  public void scheduleDailyChallengeReminder() {
    dailyChallengeReminderTrigger = new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        showDailyChallengeReminder();
      }
    };
   MessageBox.addGlobalDismissListener(dailyChallengeReminderTrigger); // FIXME: Not memory safe for views
  }

  public void cancelScheduledDailyChallengeReminder() {
    if(dailyChallengeReminderTrigger != null) {
      MessageBox.removeGlobalDismissListener(dailyChallengeReminderTrigger);
      dailyChallengeReminderTrigger = null;
    }
  }

  // Only show this prompt if:  they have never started a daily challenge AND it's been at least a week since the last prompt AND the user has at least 3 wins
  public boolean shouldShowTryDailyChallengePrompt() {

    // Requires no daily played yet and at least three single-player wins, then at most once a
    // week.
    if (!DailyCalendar.hasTriedDailyChallenges() && stats != null && stats.getTotalWinsNoMulti() >= 3) {

      // see if we've shown it within the last week
      DailyChallengeArchive.DailyDate lastPromptDate = DailyCalendar.getLastTryPromptDate();
      if(lastPromptDate == null || new DailyChallengeArchive.DailyDate().getDaysSince(lastPromptDate) >= 7) {
            return true;
      }
    }
    return false;
  }

  private String getCurrentHolidayTheme() {

    // The first matching range wins, so overlapping ranges resolve in the order listed. The result
    // is empty when none applies.
    return CalendarRanges.SUMMER_GAMES.isTodayInRange() ? "Sports" :
        CalendarRanges.SUMMER.isTodayInRange() ? "Summer" :
            CalendarRanges.FALL.isTodayInRange() ? "Fall" :
                CalendarRanges.HALLOWEEN.isTodayInRange() ? "Halloween" :
                    CalendarRanges.NEW_YEARS.isTodayInRange() ? "NewYears" :
                        CalendarRanges.WINTER.isTodayInRange() ? "Winter" :
                            CalendarRanges.VALENTINES.isTodayInRange() ? "Valentines" :
                                CalendarRanges.SPRING.isTodayInRange() ? "Spring" :
                                    CalendarRanges.RAIN.isTodayInRange() ? "Rain" : "";
  }

  private boolean shouldShowHolidayThemeMessage() {

    // Each theme stores the year value it was last handled for; a mismatch means it should show.
    String currentHoliday = getCurrentHolidayTheme();
    if (!currentHoliday.equals("")) {

      // If we have shown the holiday theme message before, see if we should again
      // otherwise, show for the first time
      int savedYear = Solitaire.settings.getInt(currentHoliday, 0);

      // New Year's and winter compare against their own range's year value instead of today's
      // year.
      if(currentHoliday.equals("NewYears")) {

        // New Year's uses its own stored year value instead of the current calendar year

        if (savedYear != CalendarRanges.NEW_YEARS.getSharedPreferencesYearValue()) {
          return true;
        }
      } else if(currentHoliday.equals("Winter")) {

        // Winter also uses its own stored year value

        if(savedYear != CalendarRanges.WINTER.getSharedPreferencesYearValue()) {
          return true;
        }
      } else if (savedYear != CalendarRanges.TODAY.year) {
        return true;
      }
    }
    return false;
  }

    private boolean showCurrentHolidayThemeMessage() {
        // Stores the year first, so the theme is handled once per year even when nothing is shown.
        // Each theme has a background and card-back index. If both are already applied, no message
        // shows and false lets later startup messages run.
        boolean didShowThemeMsg = false;

        String holidayPrefName = getCurrentHolidayTheme();
        int prefYearValue = 0;
        int bgIndex = 0;
        int cbIndex = 0;

        switch (holidayPrefName) {
            case "NewYears":
                prefYearValue = CalendarRanges.NEW_YEARS.getSharedPreferencesYearValue();
                bgIndex = 10;
                cbIndex = 37;
                break;
            case "Winter":
                prefYearValue = CalendarRanges.WINTER.getSharedPreferencesYearValue();
                bgIndex = 5;
                cbIndex = 32;
                break;
            case "Valentines":
                prefYearValue = CalendarRanges.VALENTINES.getSharedPreferencesYearValue();
                bgIndex = 6;
                cbIndex = 33;
                break;
            case "Spring":
                prefYearValue = CalendarRanges.SPRING.getSharedPreferencesYearValue();
                bgIndex = 11;
                cbIndex = 38;
                break;
            case "Rain":
                prefYearValue = CalendarRanges.RAIN.getSharedPreferencesYearValue();
                bgIndex = 12;
                cbIndex = 39;
                break;
            case "Summer":
                prefYearValue = CalendarRanges.SUMMER.getSharedPreferencesYearValue();
                bgIndex = 7;
                cbIndex = 34;
                break;
            case "Sports":
                prefYearValue = CalendarRanges.SUMMER_GAMES.getSharedPreferencesYearValue();
                bgIndex = 8;
                cbIndex = 35;
                break;
            case "Fall":
                prefYearValue = CalendarRanges.FALL.getSharedPreferencesYearValue();
                bgIndex = 9;
                cbIndex = 36;
                break;
            case "Halloween":
                prefYearValue = CalendarRanges.HALLOWEEN.getSharedPreferencesYearValue();
                bgIndex = 4;
                cbIndex = 31;
                break;
        }

        Solitaire.settings.edit().putInt(holidayPrefName, prefYearValue).apply();

        // verify the theme bg/cb was not already applied
        if (backgroundIndex != bgIndex || cardBackIndex != cbIndex) {
            showHolidayThemeMessage(holidayPrefName, bgIndex, cbIndex);
            // dismiss the normal Bg/Cb reminder message if we displayed the holiday theme message.
            cancelScheduledReminderMessage("BgCbReminder");
            didShowThemeMsg = true;
        }

        return didShowThemeMsg;
    }

    /**
     * Later, or cancel, schedules the background reminder one day ahead. Preview opens the preview
     * screen and cancels any pending daily reminder.
     */
    public void showHolidayThemeMessage(String holidayPrefName, final int bgIndex, final int cbIndex) {

        int messageBoxResourceIndex = 0;
        int messageText = 0;

        MessageBox mb = new MessageBox();
        mb.setTitleText(R.string.themeMessageBoxTitle);

        switch (holidayPrefName) {
            case "NewYears":
                messageBoxResourceIndex = R.drawable.message_box_theme_newyears;
                messageText = R.string.newyearsThemeMessage;
                break;
            case "Winter":
                messageBoxResourceIndex = R.drawable.message_box_theme_winter;
                messageText = R.string.winterThemeMessage;
                break;
            case "Valentines":
                messageBoxResourceIndex = R.drawable.message_box_theme_valentines;
                messageText = R.string.valentinesThemeMessage;
                break;
            case "Spring":
                messageBoxResourceIndex = R.drawable.message_box_theme_spring;
                messageText = R.string.springThemeMessage;
                break;
            case "Rain":
                messageBoxResourceIndex = R.drawable.message_box_theme_rain;
                messageText = R.string.rainThemeMessage;
                break;
            case "Summer":
                messageBoxResourceIndex = R.drawable.message_box_theme_summer;
                messageText = R.string.summerThemeMessage;
                break;
            case "Sports":
                messageBoxResourceIndex = R.drawable.message_box_theme_sports;
                messageText = R.string.summerGamesThemeMessage;
                break;
            case "Fall":
                messageBoxResourceIndex = R.drawable.message_box_theme_fall;
                messageText = R.string.fallThemeMessage;
                break;
            case "Halloween":
                messageBoxResourceIndex = R.drawable.message_box_theme_halloween;
                messageText = R.string.halloweenThemeMessage;
                break;
        }

        mb.setMainText(messageText);
        mb.setMainImage(messageBoxResourceIndex);

        mb.setButton1(R.string.later, new Runnable() {
            @Override
            public void run() {
                // schedule a reminder
                scheduleFutureReminder("BgCbReminder", 1, true);
            }
        });
        mb.setCancelAction(mb.getButton1Action()); // cancelling does the same as "later"

        mb.setButton2(R.string.preview, new Runnable() {
            @Override
            public void run() {
                PreviewScreen.show(bgIndex, cbIndex);
                // dismiss the daily challenge reminder
                cancelScheduledDailyChallengeReminder();
            }
        });

        mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
        mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);

        mb.show();
    }

    /**
     * True when the background reminder is flagged and its time has passed.
     */
    private boolean shouldShowBackgroundCardBackReminderMessage() {
        return isReminderScheduledAndReady("BgCbReminder");
    }

    /**
     * Shows the reminder, then clears it so it appears once.
     */
    public void showBackgroundCardBackReminderMessage() {
        MessageBox mb = new MessageBox();
        mb.setTitleText(R.string.message_box_title_change_background);
        mb.setMainText(R.string.message_box_message_change_background);
        mb.setMainImage(R.drawable.message_box_change_background);
        mb.setButton1(R.string.ok, null);
        mb.show();

        // cancel for now....
        cancelScheduledReminderMessage("BgCbReminder");
    }

    /**
     * Missing or unreadable preferences count as not scheduled.
     */
    public boolean isReminderScheduled(String reminderPreferenceName) {
        try {
            return Solitaire.settings.getBoolean(reminderPreferenceName, false);
        }
        catch (Throwable ignored){}
        return false;
    }

    public Long getScheduledReminderTime(String reminderName) {
        try {
            return Solitaire.settings.getLong(reminderName + "Time", -1L);
        }
        catch (Throwable ignored){}
        return -1L;
    }

    /**
     * Ready when the reminder is flagged and its stored time is positive and already past.
     */
    public boolean isReminderScheduledAndReady(String reminderName) {
        Long scheduledTime = getScheduledReminderTime(reminderName);
        return MWView.this.isReminderScheduled(reminderName) &&
                scheduledTime > 0 &&
                scheduledTime < System.currentTimeMillis();
    }

    /**
     * Stores the flag and the target time under the name and name + Time.
     */
    public void scheduleFutureReminder(String reminderName, int daysFromNow, boolean startOfDay) {
        try {
            SharedPreferences.Editor e = Solitaire.settings.edit();
            e.putBoolean(reminderName, true);
            e.putLong(reminderName + "Time", Shared.getFutureDayTime(daysFromNow, startOfDay));
            e.commit();
        }
        catch (Throwable ignored) {
            // Don't let any exception crash the app
        }
    }

    /**
     * Clears both keys, setting the time to -1.
     */
    public void cancelScheduledReminderMessage(String reminderName) {
        try {
            SharedPreferences.Editor e = Solitaire.settings.edit();
            e.putBoolean(reminderName, false);
            e.putLong(reminderName + "Time", -1L);
            e.commit();
        }
        catch (Throwable ignored) {
            // Don't let any exception crash the app
        }
    }

    /**
     * Shows the image manager's background and applies the matching scale mode.
     */
    private void updateBackground() {
        ImageView backgroundView = (ImageView) main.findViewById(R.id.backgroundView);

        backgroundView.setImageDrawable(imageManager.getBackground());

        // For proper cropping support, check to see if we need to set custom scale for this background or not
        updateBackgroundViewScaleType(  backgroundView,
                                        backgroundIndex,
                                        imageManager.getBackground());
    }

    /**
     * Backgrounds that need cropping get a matrix that fills the screen, centred, or
     * bottom-aligned in landscape except for background 4. Others stretch to fit.
     */
    public void updateBackgroundViewScaleType(ImageView backgroundView, int bgIndex, Drawable d) {

        boolean needsCustomScale = imageManager.cropToFitBackground(bgIndex);
        if (needsCustomScale && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            Shared.CropToFitHorizontal horizontalAlignment = Shared.CropToFitHorizontal.CENTER;
            Shared.CropToFitVertical verticalAlignment = Shared.CropToFitVertical.CENTER;
            // Adjust the vertical alignment for Landscape views, except for the Halloween background
            if (Solitaire.width > Solitaire.height && bgIndex != 4) {
                verticalAlignment = Shared.CropToFitVertical.BOTTOM;
            }
            backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
            backgroundView.setImageMatrix(Shared.getCropToFitMatrix(d.getIntrinsicWidth(),
                                                d.getIntrinsicHeight(),
                                                Solitaire.width,
                                                Solitaire.height,
                                                horizontalAlignment,
                                                verticalAlignment));
            backgroundView.invalidate();

        }
        else { // If we get out of the cropping situation, set the scaletype back to fit xy
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Saves the chosen indexes to the game settings, and one-based to the default preferences,
     * then applies the supplied images and repaints every stack. For example, background index 4
     * is stored as "5" in bgPref.
     */
    public void applyPreviewBackground(int bgIndex, int cbIndex, Drawable bg, Bitmap cb) {
        try {
            // cancel any reminder currently set.
            cancelScheduledReminderMessage("BgCbReminder");

            if (imageManager != null) {
                backgroundIndex = bgIndex;
                cardBackIndex = cbIndex;

                SharedPreferences.Editor editor = Solitaire.settings.edit();

                editor.putInt("Background", backgroundIndex);
                editor.putInt("CardBacks", cardBackIndex);
                editor.commit();

                editor = PreferenceManager.getDefaultSharedPreferences(Solitaire.appInstance.getBaseContext()).edit();

                editor.putString("bgPref", Integer.toString(backgroundIndex + 1));
                editor.putString("cbPref", Integer.toString(cardBackIndex + 1));
                editor.commit();

                imageManager.setBackgroundDrawable(bg);
                updateBackground();

                imageManager.setCardBackBitmap(cb);
                deck.changeCardBack(imageManager);
                for (int i = 0; i < allStacks.length; i++) {
                    allStacks[i].repaint();
                }
            }
        }
        catch (Throwable ignored){ // ignore any bad exceptions
        }
    }

    private boolean shouldShowAppRater() {
        return Solitaire.appRater != null && Solitaire.appRater.shouldShowDialog();
    }

    private boolean shouldShowFriendPrompter() {
        return Solitaire.friendPrompter != null && Solitaire.friendPrompter.shouldShowDialog();
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public Foundation[] getFoundations() {
        return foundations;
    }

    public Tableau[] getTableaus() {
        return tableaus;
    }

    public Stock getStock() {
        return stock;
    }

    public void showToolbar(boolean streakAnimation) {
        if (toolbar != null && !playingSolution()) {
            toolbar.show(streakAnimation);
        }
    }

    public void hideToolbar(boolean streakAnimation) {
        if (toolbar != null) {
            toolbar.hide(streakAnimation);
        }
    }

    /**
     * Reopens the deal menu so a ready native ad fits the new size.
     */
    private void refreshPlayMenuNativeAd(){

        if(null != nativeAdsManager && nativeAdsManager.nativeAdReady){
            askAlert.dismiss();
            askDealType();
        }
    }

    /**
     * Makes the menu window fullscreen and passes its size to the native ad manager.
     */
    private void calculateNativeAdHeight(){
        if ((askAlert != null) && (nativeAdsManager != null)) {
            askAlert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            int w = askAlert.getWindow().getDecorView().getWidth();
            int h = askAlert.getWindow().getDecorView().getHeight();

            nativeAdsManager.calculateNativeAdHeight(w,h);
        }
    }
}
