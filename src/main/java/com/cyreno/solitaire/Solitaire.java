/*
 * Starts and hosts the solitaire table: onCreate opens the "MWSolitaire" preferences, records the
 * first launch, sets up the game library, the goals, ads and Play Games sign-in, and sizes the
 * cards from the screen before handing them to MWView. Other classes reach the live activity and
 * view through static fields (appInstance, mwview, settings), so most static helpers return early
 * while those are null. onResume and onPause switch the shared paused state, reread the settings,
 * save the game and goals, reschedule the come-back reminder and upload queued analytics. Toolbar
 * callbacks forward to the view, and the winning-deal and daily-calendar screens are each held in
 * one field that their done methods clear and dismiss. Each logEvent overload funnels into the one
 * that sends to both analytics queues.
 */
package com.cyreno.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyreno.advertising.AdControl2;
import com.cyreno.advertising.AdParams2;
import com.cyreno.mwes.MWESController;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.SFLAdDisplayHandler;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.sfl.progression.SFLGoal;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.cyreno.sfl.progression.SFLGoalSlot;
import com.google.android.gms.games.PlayGamesSignIn;
import com.treasuredata.android.TreasureData;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher activity: it holds the table (MWView) and its toolbar, registers the app with the
 * game library (SFLApp), opens the other screens and sends analytics.
 */
public class Solitaire extends Activity implements MWActivity, ToolbarListener
{
	/** The store the app is built for: 0 Google Play, 1 Amazon. */
	public static final int STORE = 0;

	/**
	 * Name of the preferences file; Statistics opens the same name itself, so the two must match
	 * for its screen to show the counts this activity's game writes.
	 */
	private static final String SETTINGS_NAME = "MWSolitaire";
	/**
	 * TreasureData table that every logEvent record is added to.
	 */
	private static final String TREASURE_DATA_TABLE = "events";

	/**
	 * Set in onCreate and again in onResume, and cleared in onDestroy only while it still points
	 * to the activity being destroyed, so an old instance going away does not blank a newer one.
	 */
	public static Solitaire appInstance;
	/**
	 * Null before onCreate wires it and after the owning activity is destroyed, which is why the
	 * static helpers test it first.
	 */
	public static MWView mwview;
	/**
	 * Null until the first onCreate; refreshSettings and updateLastGamePlayedInfo check this,
	 * while isSoundOn and Debug.loadSettings read it directly and need onCreate to have run.
	 */
	public static SharedPreferences settings;
	/**
	 * Display size in pixels, recomputed on every configuration change; both are 0 if measured
	 * with no activity.
	 */
	public static int width;
	public static int height;
	public static AdParams2 adParams;
	public static View congratsDim;
	/**
	 * Read from the "Congrats" key, default false.
	 */
	public static boolean congratsOff;
	/**
	 * True when the shorter side is at most 240 pixels, e.g. a 240x320 display.
	 */
	public static boolean smallScreen;
	/**
	 * True only for the launch that found no "NewInstallTimestamp" key and wrote one.
	 */
	public static boolean isNewInstall;
	public static boolean blocked;
	public static boolean allowDemographicAds;
	public static boolean helpshiftEnabled = true;
	public static boolean showTrophyRoomFromStats = false;
	public static int tafs;
	public static MWViewPropertyAnimatorManager animationManager;
	public static AppRater appRater;
	public static FriendPrompter friendPrompter;
	public static PlayGamesSignIn playServices;
	public static String cardFace = "STD_BOLD";

	/**
	 * Starts true so the app counts as paused until the first onResume.
	 */
	private static boolean paused = true;
	/**
	 * Set back to 1 on every resume, so a factor passed to the setter lasts only until the next
	 * resume.
	 */
	private static int processKillTempTimeoutFactor = 1;

	public AdControl2 adControl;
	public SFLAdDisplayHandler adDisplayHandler;
	public Congratulations congratsPopup;
	public boolean showCrownGetAnimation;
	public DailyCalendar dailyCalendar;

	private WinGame winGame;
	private boolean fullscreen;
	private boolean fullscreenImmersive;
	private boolean launchedByWearable;
	/**
	 * Replaced by a new map on each readLaunchIntent, so parameters of an earlier launch intent
	 * never carry over.
	 */
	private Map<String, String> urlLaunchParameters = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appInstance = this;
		settings = getSharedPreferences(SETTINGS_NAME, 0);
		// The timestamp is written once, so later launches see the key and report false.
		isNewInstall = !settings.contains("NewInstallTimestamp");
		if (isNewInstall)
			settings.edit().putLong("NewInstallTimestamp", System.currentTimeMillis()).apply();
		cardFace = settings.getString("cfValue", "STD_BOLD");
		// Runs before the layout so the wearable flag and URL parameters are ready when the view
		// is built.
		readLaunchIntent(getIntent());
		// Must follow the settings assignment above, because loadSettings reads settings without a
		// null check.
		Debug.loadSettings();

		setContentView(R.layout.main);
		ViewGroup main = (ViewGroup) findViewById(R.id.main_view);
		congratsDim = findViewById(R.id.congratsDim);
		// The dim layer stays clear until the congratulations fade it in.
		congratsDim.getBackground().mutate().setAlpha(0);

		// The library is set up before refreshSettings, which passes the sound setting on to it.
		SFLApp.init(this, main, settings);
		SFLApp.setListener(new SFLAppListener());
		SFLApp.setStoreAmazon(STORE == 1);
		// appInstance is already this activity here, so the full-screen flags are read as well.
		refreshSettings();
		startGoals();

		// Measured through appInstance's window manager, which is why appInstance is assigned
		// first.
		width = calculateWidth();
		height = calculateHeight();
		smallScreen = Math.min(width, height) <= 240;
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		animationManager = MWViewPropertyAnimatorManager.getSharedInstance();
		appRater = new AppRater(this);
		friendPrompter = new FriendPrompter(this);
		playServices = new PlayGamesSignIn(this);
		MWESController.start(this, null);
		adParams = new AdParams2(this, "Solitaire");
		adControl = new AdControl2(this, adParams);
		adDisplayHandler = new SFLAdDisplayHandler(adControl, 500, 250, 1000, 3000);
		congratsPopup = new Congratulations(this, metrics.densityDpi);

		// Cards fit seven tableau columns plus gaps across the shorter side.
		int cardW = Math.min(width, height) / 8;
		// Cards are 1.45 times as tall as wide: a 720-pixel short side gives cardW 90 and cardH
		// round(130.5) = 131.
		int cardH = Math.round(cardW * 1.45f);
		mwview = (MWView) findViewById(R.id.mwview);
		mwview.setMain(main, cardW, cardH, this);
		// The library gets the toolbar's layout height along with the screen size.
		SFLApp.setSize(width, height, mwview.getToolbar().getLayoutParams().height);
		SFLApp.setSoundsEnabled(settings.getBoolean("Sounds", true));
		// The startup message is told whether the launch came from the come-back reminder
		// notification.
		mwview.showStartupMessage(getIntent().getBooleanExtra(ComeBackNotificationReceiver.COME_BACK_NOTIFICATION_LAUNCH_KEY, false));
	}

	/**
	 * Sets up the daily goals once per process; a won game advances them (MWView publishes
	 * "SFL.GameWon"). The game has no goals screen: the manager logs goal events itself.
	 */
	private static void startGoals()
	{
		// The goal manager is a shared instance that outlives the activity, so slots already
		// present mean an earlier onCreate in this process set them up; adding again would
		// duplicate them.
		SFLGoalManager goals = SFLGoalManager.instance();
		if (goals.getNumGoalSlots() != 0)
			return;
		// Slot indices 0 to 2 carry easy, medium and hard goals.
		goals.addGoalSlot(new SFLGoalSlot(0, SFLGoal.Difficulty.EASY));
		goals.addGoalSlot(new SFLGoalSlot(1, SFLGoal.Difficulty.MEDIUM));
		goals.addGoalSlot(new SFLGoalSlot(2, SFLGoal.Difficulty.HARD));
		// The listener lets every goal through, asks for two skips before offering easier goals,
		// gives no onboarding goals and ignores completion, timer and bonus callbacks.
		goals.setListener(new SFLGoalManager.GoalManagerListener()
		{
			public void onGoalCompleted(SFLGoal goal)
			{
			}

			public void onGoalCompletedPendingGameWin(SFLGoal goal)
			{
			}

			public boolean shouldGoalBeAllowed(SFLGoal goal)
			{
				return true;
			}

			public int getSkipToEasierGoalsMinSkips()
			{
				return 2;
			}

			public int[] getOnboardingGoalIDs(int goalSlotIndex)
			{
				return new int[0];
			}

			public void onTimerExpired(boolean happenedInPast)
			{
			}

			public void onBonusAwarded()
			{
			}
		});
		// Called after the slots and listener exist, so init sees the full setup.
		goals.init();
	}

	private void readLaunchIntent(Intent intent)
	{
		urlLaunchParameters = new HashMap<String, String>();
		// A null intent returns before the wearable flag is read, leaving the previous value in
		// place.
		if (intent == null)
			return;
		launchedByWearable = intent.getBooleanExtra("LaunchedByWearable", false);
		Uri data = intent.getData();
		// Only hierarchical URIs support getQueryParameterNames (opaque ones throw), so those are
		// skipped; each query name maps to its first value.
		if (data != null && data.isHierarchical())
		{
			for (String name : data.getQueryParameterNames())
				urlLaunchParameters.put(name, data.getQueryParameter(name));
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so later getIntent calls see the newest launch rather than the original.
		setIntent(intent);
		readLaunchIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reclaims the static reference in case another instance took it while this one was in the
		// background.
		appInstance = this;
		paused = false;
		SFLApp.setPaused(false);
		processKillTempTimeoutFactor = 1;
		// the settings screen may have changed full screen since the start
		refreshSettings();
		// Applies the flags that refreshSettings just reloaded.
		Shared.setFullscreenModeEnabled(this, fullscreen, fullscreenImmersive);
		adParams.wakeup();
		SFLEventManager.instance().publishEvent(new SFLEvent("SFL.AppResumed"));
		// The count of days without play starts again.
		ComeBackNotificationReceiver.schedule(this);
		// The table resumes only if it still exists.
		if (mwview != null)
			mwview.resume();
		DailyStyleScreen.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
		SFLApp.setPaused(true);
		DailyStyleScreen.onPause();
		if (mwview != null)
		{
			// The view is paused before the game is saved, so the saved state is the one left
			// standing.
			mwview.pause();
			mwview.saveGame();
		}
		// Goal progress and pending analytics are flushed on every pause, as the process may be
		// killed afterwards.
		SFLGoalManager.instance().saveData();
		uploadPendingTreasureDataEvents();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Any open congratulations, winning-deal and calendar dialogs are closed so none outlives
		// this window.
		congratsDone(false);
		winGameDone();
		dailyCalendarDone(false);
		// Only the instance still registered tears down the shared view; an older instance
		// destroyed after a newer one started leaves it alone.
		if (mwview != null && appInstance == this)
		{
			mwview.terminate();
			mwview = null;
		}
		if (appInstance == this)
			appInstance = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rotation swaps width and height, so both are measured again and passed to the library.
		width = calculateWidth();
		height = calculateHeight();
		if (mwview != null)
			SFLApp.setSize(width, height, mwview.getToolbar().getLayoutParams().height);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mwview != null)
			mwview.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With the back-undo setting, Back takes back a move instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK && mwview != null && mwview.backUndo && !mwview.isGameOver())
		{
			// Returning true consumes the key so the activity is not finished.
			mwview.undo();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------- settings

	/** Reads the settings this activity keeps itself. */
	public static void refreshSettings()
	{
		// Called before the first onCreate there is nothing to read.
		if (settings == null)
			return;
		congratsOff = settings.getBoolean("Congrats", false);
		SFLApp.setSoundsEnabled(settings.getBoolean("Sounds", true));
		// The full-screen flags are instance fields, so they are only updated while an activity
		// exists.
		if (appInstance != null)
		{
			appInstance.fullscreen = settings.getBoolean("Fullscreen", true);
			appInstance.fullscreenImmersive = settings.getBoolean("FullscreenImmersive", false);
		}
	}

	/** The settings screen changed the settings: the table reloads them. */
	public static void newSettings()
	{
		refreshSettings();
		if (mwview != null)
		{
			mwview.newSettings();
			// Sound is set again after the view reloads its settings.
			SFLApp.setSoundsEnabled(settings.getBoolean("Sounds", true));
		}
	}

	public static void refreshLabels()
	{
		if (mwview != null)
			mwview.refreshLabels();
	}

	public static void syncSize()
	{
		if (mwview != null)
			mwview.syncSize();
	}

	/** Sets the card face (e.g. "STD_BOLD", "MODERN") the cards are drawn with; saved as "cfValue" when asked. */
	public static void setCardFace(String face, boolean save)
	{
		// The in-memory face changes even when save is false; commit writes synchronously.
		cardFace = face;
		if (save && settings != null)
			settings.edit().putString("cfValue", face).commit();
	}

	public static void setProcessKillTempTimeoutFactor(int factor)
	{
		processKillTempTimeoutFactor = factor;
	}

	public static void updateLastGamePlayedInfo(int score, boolean finished)
	{
		if (settings == null)
			return;
		// apply writes asynchronously, so this does not block the caller.
		settings.edit().putLong("LastGamePlayedTime", System.currentTimeMillis()).putInt("LastGamePlayedScore", score)
				.putBoolean("LastGamePlayedFinished", finished).apply();
	}

	public boolean isFullscreen()
	{
		return fullscreen;
	}

	public boolean isFullscreenImmersive()
	{
		return fullscreenImmersive;
	}

	// ---------------------------------------------------------------- screen

	private static DisplayMetrics getMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// With no activity the metrics stay zeroed, so the size helpers return 0.
		if (appInstance != null)
			appInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int calculateWidth()
	{
		return getMetrics().widthPixels;
	}

	public static int calculateHeight()
	{
		return getMetrics().heightPixels;
	}

	public static double calculateDensity()
	{
		return getMetrics().density;
	}

	/** The screen's diagonal in inches. */
	public static double calculateScreenDiagonal()
	{
		DisplayMetrics m = getMetrics();
		// Inches per axis from pixels over dots per inch: 1080x1920 at 480 dpi gives 2.25 and 4, a
		// diagonal of about 4.59.
		double w = m.widthPixels / (double) m.xdpi;
		double h = m.heightPixels / (double) m.ydpi;
		return Math.sqrt(w * w + h * h);
	}

	public static boolean isDontKeepActivitiesOptionSet(Activity activity)
	{
		// Reads the "Don't keep activities" developer option; any non-zero value means it is on.
		return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
	}

	@Override
	public boolean isTV()
	{
		// The leanback feature is the system's mark of a TV device.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	@Override
	public boolean isSoundOn()
	{
		return settings.getBoolean("Sounds", true);
	}

	@Override
	public void setNoStartStop()
	{
	}

	@Override
	public boolean isAmazon()
	{
		return STORE == 1;
	}

	@Override
	public long availFSSpace()
	{
		// Usable bytes on the volume holding the app's files directory.
		return getFilesDir().getUsableSpace();
	}

	@Override
	public void internalAdSkipAction(View v)
	{
		// Tells the ad handler the ad is gone when the player skips it.
		if (adDisplayHandler != null)
			adDisplayHandler.onAdNoLongerShowing();
	}

	public boolean wasLaunchCausedByWearable()
	{
		return launchedByWearable;
	}

	public Map<String, String> getUrlLaunchParametersMap()
	{
		return urlLaunchParameters;
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static boolean isMultiplayer()
	{
		// False while no table exists.
		return mwview != null && mwview.isMultiplayer();
	}

	// ---------------------------------------------------------------- messages

	public static void alertbox(String message, boolean sounds)
	{
		alertbox(message, sounds, false);
	}

	/** Shows the message with an OK button; a modal one is not closed by touching outside it. */
	public static void alertbox(String message, boolean sounds, boolean modal)
	{
		// With no activity the message is dropped silently.
		if (appInstance == null)
			return;
		AlertDialog dialog = new AlertDialog.Builder(appInstance).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(R.string.ok, null).create();
		// A modal box ignores touches outside it; the others close on such a touch.
		dialog.setCanceledOnTouchOutside(!modal);
		Shared.showDialog(dialog);
	}

	public static void showDialogMessage(int stringID)
	{
		if (appInstance != null)
			alertbox(appInstance.getString(stringID), false);
	}

	// ---------------------------------------------------------------- ads and ids

	public static AdParams2 getAdParams()
	{
		return adParams;
	}

	public void displayAd()
	{
		if (adDisplayHandler != null)
			adDisplayHandler.attemptToShowAd(null);
	}

	public static String getDeviceAdvertisingID()
	{
		return SFLApp.getAdvertisingId();
	}

	public static String getTreasureDataUUID()
	{
		return TreasureData.sharedInstance().getUUID();
	}

	public static int getCustomerSupportRepliesCount()
	{
		// 0 before the settings are loaded.
		return settings == null ? 0 : settings.getInt("CustomerSupportReplies", 0);
	}

	/** The alarm intent of the come-back reminder notification. */
	public static PendingIntent getNotificationPendingIntent(Context context)
	{
		return ComeBackNotificationReceiver.createPendingIntent(context);
	}

	// ---------------------------------------------------------------- analytics

	public static void logEvent(String event)
	{
		// The cast picks the Map overload when passing null.
		logEvent(event, (Map<String, String>) null, false);
	}

	public static void logEvent(String event, boolean timed)
	{
		logEvent(event, (Map<String, String>) null, timed);
	}

	public static void logEvent(String event, Map<String, String> params)
	{
		logEvent(event, params, false);
	}

	public static void logEvent(String event, String paramName, String paramValue, boolean timed)
	{
		// Wraps the one name and value in a map for the general overload.
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		logEvent(event, params, timed);
	}

	/** Sends the event to Flurry (queued until it is recorded) and to TreasureData. */
	public static void logEvent(String event, Map<String, String> params, boolean timed)
	{
		// Queued first, then the queue is sent, so events recorded earlier but not yet sent go out
		// too.
		SFLFlurryEventQueue.queueFlurryEvent(event, params);
		SFLFlurryEventQueue.sendQueuedEvents();
		// The record holds the event name under "event" plus every parameter; putAll runs last, so
		// a parameter named "event" would replace the name.
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("event", event);
		if (params != null)
			record.putAll(params);
		TreasureData.sharedInstance().addEvent(TREASURE_DATA_TABLE, record);
	}

	public static void uploadPendingTreasureDataEvents()
	{
		// Pushes the events added since the last upload; called from onPause.
		TreasureData.sharedInstance().uploadEvents();
	}

	// ---------------------------------------------------------------- toolbar

	@Override
	public void settings()
	{
		// Opens the settings screen.
		startActivity(new Intent(this, Preferences.class));
	}

	@Override
	public void hints()
	{
		if (mwview != null)
			mwview.hints();
	}

	@Override
	public void undo()
	{
		if (mwview != null)
			mwview.undo();
	}

	@Override
	public void play()
	{
		if (mwview != null)
			mwview.askDealType();
	}

	@Override
	public void crossPromo()
	{
		// Toggles the cross-promotion tray only when the view has one.
		CrossPromoTray tray = mwview == null ? null : mwview.getCrossPromoTray();
		if (tray != null)
			tray.toggle();
	}

	/** Play games: signs in when not connected. */
	@Override
	public void google()
	{
		// Sign-in starts only when not connected; googleDone later redraws the toolbar with the
		// result.
		if (playServices != null && !playServices.isConnected())
			playServices.signIn();
	}

	public void googleDone(boolean signedIn)
	{
		if (mwview != null)
			mwview.getToolbar().invalidate();
	}

	/** Shows the winning-deal screen of the deal being played. */
	@Override
	public void winning()
	{
		if (mwview == null)
			return;
		// An open winning screen is closed first, so at most one is held.
		winGameDone();
		winGame = new WinGame(mwview.deck);
	}

	public boolean isWinningShowing()
	{
		return winGame != null && !winGame.wasDismissed();
	}

	public void winGameDone()
	{
		if (winGame != null)
		{
			// The field is cleared before dismissing, so a call that comes back here during the
			// dismiss finds nothing to close.
			WinGame w = winGame;
			winGame = null;
			if (!w.wasDismissed())
				w.dismiss();
		}
	}

	public void winGameAliasChanged()
	{
		if (winGame != null)
			winGame.onAliasChanged();
	}

	public void displayAliasConfig(View view)
	{
		startActivity(new Intent(this, AliasConfig.class));
	}

	public void showHowToWin()
	{
		// The winning screen closes before the view plays the solution.
		winGameDone();
		if (mwview != null)
			mwview.playSolution();
	}

	@Override
	public void daily()
	{
		// Any calendar already open is closed before a new one replaces it.
		dailyCalendarDone(false);
		dailyCalendar = new DailyCalendar();
	}

	public void dailyCalendarDone(boolean dealt)
	{
		if (dailyCalendar != null)
		{
			DailyCalendar d = dailyCalendar;
			dailyCalendar = null;
			if (!d.wasDismissed())
				d.dismiss();
		}
	}

	/** After a won daily challenge the calendar opens to show the crown earned. */
	public void onWinGameFlowFinished()
	{
		// Opens the calendar only when a crown animation is pending.
		if (showCrownGetAnimation)
			daily();
	}

	@Override
	public void autoComplete()
	{
		if (mwview != null)
			mwview.autoComplete(true);
	}

	// ---------------------------------------------------------------- congratulations

	public void showCongrats(int score, int bestScore, int time, int bestTime, int moves, int bestMoves, Deck deck,
			String winText, boolean placedLeaderboard)
	{
		if (congratsPopup != null)
			congratsPopup.showCongrats(score, bestScore, time, bestTime, moves, bestMoves, deck, winText, placedLeaderboard);
	}

	public void congratsDone(boolean showToolbar)
	{
		// Dismisses only a popup that is showing; the toolbar comes back only on request.
		if (congratsPopup != null && congratsPopup.isShowing())
			congratsPopup.dismiss();
		if (showToolbar && mwview != null)
			mwview.showToolbar(true);
	}

	public static boolean isCongratsShowing()
	{
		// False whenever the activity or its popup is missing.
		return appInstance != null && appInstance.congratsPopup != null && appInstance.congratsPopup.isShowing();
	}

	// ---------------------------------------------------------------- debug

	/** Debug switches, saved with the settings; nothing in the app opens a debug menu. */
	public static class Debug
	{
		public static Dialog menuDialog;
		public static boolean winOnHint;
		public static boolean playSpecificWinAnim;
		public static int specifiedWinAnim;
		public static boolean fakeLongWinDealRequests;
		public static int fakeLongWinDealRequestsDelay = 10;
		public static boolean dailyUseDeviceTime;
		public static boolean dailyFakeOldArchives;
		public static boolean dailyFakeLastMonth;
		public static int dailyFakeLastMonthAmount;
		public static boolean displayFlurryEvents;
		public static boolean useTestTapdaqTray;

		/**
		 * Throws when run; doActionOnConfirmYes can wrap it behind a confirmation.
		 */
		public static final Runnable debugCrashAppAction = new Runnable()
		{
			public void run()
			{
				throw new RuntimeException("Debug crash");
			}
		};

		static void loadSettings()
		{
			// Keys carry a "Debug." prefix and defaults match the field initializers, e.g. a delay
			// of 10.
			winOnHint = settings.getBoolean("Debug.winOnHint", false);
			playSpecificWinAnim = settings.getBoolean("Debug.playSpecificWinAnim", false);
			specifiedWinAnim = settings.getInt("Debug.specifiedWinAnim", 0);
			fakeLongWinDealRequests = settings.getBoolean("Debug.fakeLongWinDealRequests", false);
			fakeLongWinDealRequestsDelay = settings.getInt("Debug.fakeLongWinDealRequestsDelay", 10);
			dailyUseDeviceTime = settings.getBoolean("Debug.dailyUseDeviceTime", false);
			dailyFakeOldArchives = settings.getBoolean("Debug.dailyFakeOldArchives", false);
			dailyFakeLastMonth = settings.getBoolean("Debug.dailyFakeLastMonth", false);
			dailyFakeLastMonthAmount = settings.getInt("Debug.dailyFakeLastMonthAmount", 0);
			displayFlurryEvents = settings.getBoolean("Debug.displayFlurryEvents", false);
			useTestTapdaqTray = settings.getBoolean("Debug.useTestTapdaqTray", false);
		}

		public static void saveSettings()
		{
			// Writes the same keys loadSettings reads, asynchronously through apply.
			settings.edit().putBoolean("Debug.winOnHint", winOnHint).putBoolean("Debug.playSpecificWinAnim", playSpecificWinAnim)
					.putInt("Debug.specifiedWinAnim", specifiedWinAnim).putBoolean("Debug.fakeLongWinDealRequests", fakeLongWinDealRequests)
					.putInt("Debug.fakeLongWinDealRequestsDelay", fakeLongWinDealRequestsDelay)
					.putBoolean("Debug.dailyUseDeviceTime", dailyUseDeviceTime).putBoolean("Debug.dailyFakeOldArchives", dailyFakeOldArchives)
					.putBoolean("Debug.dailyFakeLastMonth", dailyFakeLastMonth).putInt("Debug.dailyFakeLastMonthAmount", dailyFakeLastMonthAmount)
					.putBoolean("Debug.displayFlurryEvents", displayFlurryEvents).putBoolean("Debug.useTestTapdaqTray", useTestTapdaqTray)
					.apply();
		}

		/** Runs the action once the player confirms. */
		public static void doActionOnConfirmYes(final Runnable action)
		{
			if (appInstance == null)
				return;
			// No does nothing beyond closing the dialog; only Yes runs the action.
			Shared.showDialog(new AlertDialog.Builder(appInstance).setMessage("Are you sure?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							action.run();
						}
					}).setNegativeButton(R.string.no, null).create());
		}

		/** Asks, then wins the game being played. */
		public static void showWinCheatDialog()
		{
			doActionOnConfirmYes(new Runnable()
			{
				public void run()
				{
					if (mwview != null)
						mwview.debugWin();
				}
			});
		}

		public static void changeWinningAnimationIndex(int delta, EditText field)
		{
			// The index never goes below 0: stepping by -1 from a field that parses to 0 leaves it
			// at 0, and the field shows the clamped value.
			specifiedWinAnim = Math.max(0, Shared.stringToInt(field.getText().toString(), specifiedWinAnim) + delta);
			field.setText(String.valueOf(specifiedWinAnim));
		}
	}
}
