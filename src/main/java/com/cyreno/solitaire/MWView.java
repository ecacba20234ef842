package com.cyreno.solitaire;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Game view for the solitaire table. It draws the game and handles touch, and it also receives
 * animation callbacks and multiplayer server events through the two listener interfaces.
 */
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener
{
	// type of shuffle used to deal a game
	private enum ShuffleType
	{
		/**
		 * The order of these constants sets their ordinal() values, so reordering them changes any
		 * value derived from ordinal().
		 */
		RANDOM,
		WINNING,
		DAILY,
		MULTI,
		REPLAY;

		/**
		 * Any constant without its own case falls through to "Random", so a new constant must get
		 * a case to print its own name.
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
	/**
	 * A value above 99999 (six digits or more) is shown as LABEL_OVERFLOW_TEXT. That text has the
	 * same five-character width as the largest number allowed.
	 */
	private static       int LABEL_OVERFLOW_LIMIT = 99999;		// label overflow limit (higher than this and overflow text is used)
	private static       String LABEL_OVERFLOW_TEXT = "-----";		// label overflow text (for large numbers that won't fit on label)
	
	// the height and width values used to specify a view should size itself to fit its content
	private static final int WRAP_CONTENT = -2;
	
	/**
	 * 15000 ms = 15 s without input before automatic hints begin. Hints then follow each other
	 * HINT_DELAY (1.3 s) apart.
	 */
	private static final int AUTO_HINT_DELAY = 15000;				// idle time before auto-hinting starts (milliseconds)

	private static final int HINT_DELAY = 1300;						// delay between hints (milliseconds)
	
	private static final int TOUCHDOWN_MOVE_THRESHOLD = 1000;		// touch down must move at least this much before considered a move
	/**
	 * 500 ms, so draws from the stock are limited to two per second.
	 */
	private static final int DRAW_MOVE_THRESHOLD = 500;				// min time between draws (milliseconds)

	/**
	 * 3000 ms = 3 s after a resume before the game timer counts again.
	 */
	private static final int RESUME_TIMER_DELAY = 3000;				// time after paused game resumes before timer starts counting again (milliseconds)
	
	/**
	 * 1000 * 8 = 8000 ms = 8 s.
	 */
	private static final long INTENSITY_RESET_AFTER_MILLIS = 1000 * 8;
	
	private static final int DAYS_SINCE_INSTALL_DELAY = 3;
	
	// various constants
	public static final int MAX_SOUND_STREAMS = 8;				// maximum number of sounds that can be played at once	
	private static final int SCORE_SOUND_DURATION = 600;			// milliseconds between playing successive sounds for score gains and wins
	private static final int HARP_SOUND_DURATION = 2500;			// milliseconds between playing successive sounds for extra turn
	
	private static final int TRIES_BEFORE_SHOW_SOLUTION_PROMPT = 3;

	/**
	 * Highest celebration intensity level. Levels above 9 are outside the range this constant
	 * names.
	 */
	public static final int MAX_CELEBRATION_INTENSITY = 9;

	// holiday preference names
	public static final String HOLIDAY_PREF_NAME_FALL = "Fall";
	public static final String HOLIDAY_PREF_NAME_HALLOWEEN = "Halloween";
	public static final String HOLIDAY_PREF_NAME_NEW_YEARS = "NewYears";
	public static final String HOLIDAY_PREF_NAME_RAIN = "Rain";
	public static final String HOLIDAY_PREF_NAME_SPRING = "Spring";
	public static final String HOLIDAY_PREF_NAME_SUMMER = "Summer";
	/**
	 * The stored string is "Sports", not the constant's name. Anything that compares saved values
	 * must use the string.
	 */
	public static final String HOLIDAY_PREF_NAME_SUMMER_GAMES = "Sports";
	public static final String HOLIDAY_PREF_NAME_VALENTINES = "Valentines";
	public static final String HOLIDAY_PREF_NAME_WINTER = "Winter";

	// reminder preference names
	public static final String REMINDER_PREF_NAME_BACKGROUND_CARDBACK = "BgCbReminder";
	public static final String REMINDER_PREF_NAME_TIME_SUFFIX = "Time";

	public Resources resources;									// resources
	public int dpi;												// screen vertical dpi
	public int mw;												// canvas width
	public int mh;												// canvas height
	
	private int cardCount;										// number of cards in the deck
	public static final int TABLEAU_COUNT = 7;					// number of tableau stacks
	public static final int FOUND_COUNT = 4;					// number of foundation stacks
	public static final int TABLEAU = 0;						// starting index of tableau stacks
	/**
	 * 0 + 7 = 7, so the foundations use indexes 7 to 10 in allStacks.
	 */
	public static final int FOUNDATION = TABLEAU + TABLEAU_COUNT;	// starting index of foundation stacks
	/**
	 * STOCK and WASTE are literals. They equal FOUNDATION + FOUND_COUNT (11) and one more (12)
	 * only while the counts stay 7 and 4, so changing either count means updating these two as
	 * well.
	 */
	public static final int STOCK = 11;						// index of stock stack
	public static final int WASTE = 12;						// index of waste stack
	
	public Statistics stats;									// game stats
	
	public static int celebrationIntensityLevel;
	
	private boolean paused;

	private ImageManager imageManager;

	private static int animationsAndSounds;						// used to hold previous animation and sound setting							

	private static float density;

	private static WhatsNewDialog wnd = null;

	/**
	 * A Boolean object, so it is null until set. Unboxing it to boolean while it is still null
	 * throws a NullPointerException.
	 */
	private Boolean HW_ACCELERATION_ENABLED;
	private Solitaire activity;
	private Context context;
	private ViewGroup main;
	private Handler handler;
	private Handler handler2;
	private Handler cleanupHandler;

	// options
	
	private boolean drawThree;									// set to draw three cards from stock
	private boolean drawThreeChanged;							// set to have drawThreeChanged since last draw
	public boolean rightHand;									// set to use right hand mode (left handed)
	public boolean replayed;
	public boolean highestIntensity;							// set if highest intensity is enabled for any win
	private int backgroundIndex;
	private int cardBackIndex;
	
	// sound constants
	public static boolean sounds;
	public static boolean useNewSounds;
	/**
	 * This flag and the settings maps below are static. They are shared by every MWView and
	 * outlive a view that is recreated, for example on an orientation change.
	 */
	private static boolean delaySettingsMapSetup = true;		// set to only setup user settings map on start up

	// user settings maps
	private static Map<String, String> userSettingsMap1 = new HashMap<>();
	/**
	 * The static maps keep whatever earlier views put in them. Nothing in their declaration clears
	 * them.
	 */
	private static Map<String, String> userSettingsMap2 = new HashMap<>();
	private static Map<String, Object> treasureDataSettingsMap = new HashMap<>();

	private SoundPool soundPool;								// GUI sounds
	private int classicCardMoveSound;
	private int autoCompleteSound;
	private int currStockFlipSound;
	private int dropCardSound;
	private int shakeSound;
	private int tapMoveSound;
	/**
	 * Holds a SoundPool stream id. SoundPool.play returns 0 when a sound cannot be played, and
	 * this id is only meaningful with the same soundPool.
	 */
	private int lastStreamPlayed;
	private int lastAutoCompleteStreamPlayed;
	private MediaPlayer oldShuffleSound;
	private MediaPlayer newDealSound;
	private MediaPlayer shuffleSound;

	private boolean orientationChanged;
    
    // game mode constants
	
	private boolean replay;										// true if game is a replayed win, false otherwise
	private int replayDeals;									// number of deals in a replayed game so far
	private CharSequence[] playItems;
	private CharSequence[] playItemsMulti;
	private CharSequence[] replayItems;
	private boolean reopenDealMenu;
	private AlertDialog askAlert;
	private AlertDialog askAutoCompleteAlert;
	
	// logic variables
	protected Deck deck;										// deck
	private Card[] cards;										// cards
	private Foundation[] foundations;							// foundations
	private Tableau[] tableaus;									// tableaus
	private Stock stock;										// stock
	private Score score;										// score
	private CardStack[] allStacks;								// array of all card stack references (indexes are: tableaus = 0,1,2,3,4,5,6; foundations = 7,8,9,10; stock = 11; waste = 12)
	private boolean gameOver;
	private boolean terminating;
	public boolean completing;
	private int prevX;
	private int prevY;
	private long prevDownTime;
	private Card prevCard;
	
	// constants for maps between array of cards and array of stacks
	private static final int[] CARD_INDEX_TO_STACK_INDEX = { 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6 };
	/**
	 * These three tables share one index: the deal position of each of the 28 cards dealt to the
	 * tableaus, row by row. CARD_INDEX_TO_STACK_INDEX gives the tableau and this table gives the
	 * depth in that tableau. For example, card 7 goes to tableau 1 at depth 1, and card 27 goes to
	 * tableau 6 at depth 6. Tableau k gets k+1 cards, so 1+2+...+7 = 28.
	 */
	private static final int[] CARD_INDEX_TO_CARD_IN_STACK_INDEX = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6 };
	/**
	 * A card is face up only where its tableau index equals its depth (cards 0, 7, 13, 18, 22, 25
	 * and 27), which is the last card dealt to each tableau. All three tables must stay the same
	 * length and in step.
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
	private ObjectAnimator hintLabelAnimator;

	// move statistics variables
	private int randomDeals;									// number of new (non-winning) deals
	private int randomWins;										// number of new (non-winning) wins
	private int randomReplayedWins;								// number of new (non-winning) wins that were replayed
	
	// daily challenge variables
	public DailyChallengeEvent currentDailyChallengeEvent;
	private ShuffleType prevDealShuffle; // type of shuffle used to deal new game
	private String pendingDailyChallengeToastToShow;
	private PopupWindow.OnDismissListener dailyChallengeReminderTrigger;

	// touch variables
	private int offsetX;
	private int offsetY;
	private int moved;
	private boolean movedTooFar;
	private int downX;
	private int downY;
	private long lastTouchDownTime;
	private long lastDrawTime;
	private boolean tapMove;
	private boolean seenValidMove;

	// auto-completion variables
	private boolean autoCompleteAsked;	
	private boolean cycledThroughEntireStock;					// if true waste pile cycle completed
	private int cycleStartWasteSize;							// initial size of waste stack in a cycle
	private int celebrationCountAutoComplete;
	
	// manual hints variables
	private boolean hintsActive;								// if true is manual hints are enabled (hint button pushed)
    private int numHintTapsInARow;								// number of raw hint button presses in a row
	private int hintNum;										// number of hints shown in current game
	private Stack<HintMove> hintMoves;

	
	// auto hints variables
	private boolean autoHintsActive;
	private Handler autoHintsHandler;


	// move variables
	private boolean dealing;									// set during dealing

	
	private Handler resumeTimerHandler;
	private long gameTimeStarted;
	private long gameTimeElapsed;
	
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

	private boolean skipFirstAd;
	
	/**
	 * Each link is a format string with a single %s that takes the device id. String.format needs
	 * exactly one argument for it and throws MissingFormatArgumentException if none is given.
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
	 * Same format as the congratulations links: one %s for the device id.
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
	 * Per-game availability flags for the promoted apps on one store. Only JIGSAW_PUZZLE and
	 * TRI_PEAKS are true.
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
	 * MATCH_RESUCE is spelled as it stands, so search for that name.
	 */
	private static final int CROWN_MIN_SDK_LEVEL = 16;
	private static final int DESTINATION_SOL_MIN_SDK_LEVEL = 18;
	private static final int GIN_RUMMY_MIN_SDK_LEVEL = 14;
	private static final int JIGSAW_PUZZLE_MIN_SDK_LEVEL = 16;
	private static final int MATCH_RESUCE_MIN_SDK_LEVEL = 16;
	private static final int PYRAMID_MIN_SDK_LEVEL = 16;
	private static final int SLOTS_MIN_SDK_LEVEL = 16;
	private static final int TRI_PEAKS_MIN_SDK_LEVEL = 16;
	private static final int TROPICAL_TREATS_MIN_SDK_LEVEL = 22;

	
	public static final int MULTI_ALIAS_REQUEST = 10101;

	private static final boolean MULTI_ENABLED = true;
	/**
	 * 45 * 1000 = 45000 ms = 45 s. A failed attempt waits MULTI_CONNECT_RETRY_DELAY (1 s) before
	 * retrying.
	 */
	private static final int MULTI_CONNECT_TIMEOUT = 45 * 1000;			// milliseconds
	private static final int MULTI_CONNECT_RETRY_DELAY = 1000;
	private static final int MULTI_REMATCH_TIMEOUT = 45 * 1000;
	private static final int MULTI_STATS_TIMEOUT = 30 * 1000;
	/**
	 * 29 * 1000 = 29000 ms. That is one second less than MULTI_STATS_TIMEOUT (30000 ms), so the
	 * two stay ordered only if both change together.
	 */
	private static final int MULTI_FORFEIT_THRESHOLD = 29 * 1000;
	/**
	 * 300000, which is 5 minutes when read in milliseconds like the other multiplayer times.
	 */
	private static final int MULTI_TIME_MAX = 300000;

	// multiplayer variables
	private MWEsServer electroServer;
	private String alias;
	private Intent multiAliasConfig;
	private Handler handlerMultiConnect;
	private boolean multi;
	private AlertDialog multiAskRematchAlert;
	private boolean multiAskedUserRematch;
	private boolean multiConnectFailed;
	private ProgressDialog multiConnectProgress;
	private long multiConnectTimeStarted;
	private boolean multiConnected;
	private boolean multiDealtFirstHand;
	private boolean multiDealtHand;
	private boolean multiExchangedGameInfo;
	private boolean multiFinishedDealingHand;
	private boolean multiFoundOpponent;
	private int multiLastSentScore;
	private boolean multiMatchEnded;
	private boolean multiMatchStarted;
	private MWProgressBar multiProgressBar;
	private int multiProgressHeight;
	private boolean multiReceivedDisconnectWhileCompleting;
	private boolean multiReceivedForfeitWhileCompleting;
	private boolean multiReceivedRematch;
	private boolean multiReceivedWinConfirmation;
	private boolean multiSentConfirmRematch;
	private boolean multiShowedNotifyEnd;
	private boolean multiShowingMenuForfeit;
	private boolean multiShowingMultiPlayMenu;
	/**
	 * Volatile because another thread writes it. Volatile also makes reads and writes of this long
	 * atomic, which a plain long does not guarantee.
	 */
	private volatile long multiStatsLastTimeReceived;
	private int multiTheirScore;
	private AlertDialog multiVerifyDisconnectAlert;
	private boolean multiWantRematch;
	
	private final static String ADPARAMS_CROSS_PROMO_ENABLED_KEY = "CrossPromo";
	private final static boolean CROSS_PROMO_ENABLED_DEFAULT = true;

	// the solitaire cross-promotion drawer which can list other apps
	private CrossPromoTray crossPromoTray;
	private final static String ADPARAMS_CROSS_PROMO_TRAY_CONTENTS_KEY = "CrossPromoTray";
	/**
	 * A list of game names separated by spaces. The same default is used for
	 * CROSS_PROMO_CONGRATS_CONTENTS_DEFAULT below.
	 */
	private final static String CROSS_PROMO_TRAY_CONTENTS_DEFAULT = "spider freecell";	// defult games to cross promote
	private final static String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
	private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";
	public MWNativeAdsManager nativeAdsManager;
	private TapdaqCrossPromo tapdaqCrossPromo;

	// the cross-promotion congratulations display
	private final static String ADPARAMS_CROSS_PROMO_CONGRATS_CONTENTS_KEY = "CrossPromoCongrats";
	/**
	 * Space-separated game names, the same as CROSS_PROMO_TRAY_CONTENTS_DEFAULT. The two constants
	 * are separate values, so changing one does not change the other.
	 */
	private final static String CROSS_PROMO_CONGRATS_CONTENTS_DEFAULT = "spider freecell";	// defult games to cross promote
}
