package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.cyreno.solitaire.R;
import com.cyreno.solitaire.SFLAppListener;

import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.Map;

/**
 * The game library's view of the app: the state the main activity registers at start (activity,
 * main view group, sizes, settings file, flags) and, through its SFLAppListener, the app's own part
 * (game timer, analytics, daily challenge).
 */
public class SFLApp
{
	/** The app resources the library uses, by role. */
	public enum Resource
	{
		DRAWABLE_DAILY_INFO_BUTTON_UP(R.drawable.daily_info_button_up),
		DRAWABLE_DAILY_STYLE_TITLE_BAR(R.drawable.daily_style_title_bar),
		DRAWABLE_GREEN_FELT(R.drawable.greenfelt),
		DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP(R.drawable.message_box_dcc_catch_up),
		DRAWABLE_MESSAGE_BOX_DCC_ROYAL(R.drawable.message_box_dcc_royal),
		DRAWABLE_MESSAGE_BOX_DCC_WINTER(R.drawable.message_box_dcc_winter),
		DRAWABLE_MESSAGE_BOX_FRAME_BLACK(R.drawable.message_box_frame_black),
		DRAWABLE_MESSAGE_BOX_FRAME_RED(R.drawable.message_box_frame_red),
		DRAWABLE_THEMED_CALENDAR_1(R.drawable.themed_calendar_1),
		DRAWABLE_THEMED_CALENDAR_2(R.drawable.themed_calendar_2),
		DRAWABLE_THEMED_CALENDAR_3(R.drawable.themed_calendar_3),
		DRAWABLE_THEMED_CALENDAR_4(R.drawable.themed_calendar_4),
		DRAWABLE_THEMED_CALENDAR_5(R.drawable.themed_calendar_5),
		DRAWABLE_THEMED_CALENDAR_6(R.drawable.themed_calendar_6),
		DRAWABLE_THEMED_CALENDAR_7(R.drawable.themed_calendar_7),
		DRAWABLE_THEMED_CALENDAR_8(R.drawable.themed_calendar_8),
		DRAWABLE_THEMED_CALENDAR_9(R.drawable.themed_calendar_9),
		DRAWABLE_THEMED_CALENDAR_10(R.drawable.themed_calendar_10),
		DRAWABLE_THEMED_CALENDAR_11(R.drawable.themed_calendar_11),
		DRAWABLE_THEMED_CALENDAR_12(R.drawable.themed_calendar_12),
		RAW_PROGRESSION_GOALS(R.raw.progression_goals),
		STRING_APP_NAME(R.string.app_name),
		STRING_CLOSE(R.string.close),
		STRING_CROSS_PROMO_PLAY_APP(R.string.cross_promo_play_app),
		STRING_CROSS_PROMO_TRAY_TITLE(R.string.cross_promo_tray_title),
		STRING_DAILY_CHALLENGE_EVENT_ACTIVE(R.string.daily_challenge_event_active),
		STRING_DAILY_CHALLENGE_EVENT_ENDING(R.string.daily_challenge_event_ending),
		STRING_DAILY_CHALLENGE_EVENT_UPCOMING(R.string.daily_challenge_event_upcoming),
		STRING_DONE(R.string.done),
		STRING_MENU(R.string.menu),
		STRING_NO_THANKS(R.string.no_thanks),
		STRING_OK(R.string.ok),
		STRING_PLAY_NOW(R.string.play_now),
		STRING_RESULTS(R.string.results),
		STRING_SURVEY_PROMPT_TEXT(R.string.survey_prompt_text),
		STRING_TAKE_SURVEY(R.string.take_survey),
		STRING_TELL_A_FRIEND(R.string.tell_a_friend),
		STYLE_DAILY_TOAST_FADE(R.style.DailyToastFade),
		XML_CROSS_PROMO_TRAY(R.xml.cross_promo_tray),
		XML_RESULTS_SCREEN(R.xml.results_screen);

		private final int id;

		Resource(int id)
		{
			this.id = id;
		}

		public int getID()
		{
			return id;
		}

		public String getString()
		{
			return SFLApp.getString(id);
		}

		public String getString(String formatArg)
		{
			return SFLApp.getContext().getString(id, formatArg);
		}
	}

	private static Context context;
	private static Activity mainActivity;
	private static ViewGroup mainViewGroup;
	private static SharedPreferences sharedPreferences;
	private static SFLAppListener listener;
	private static int width;
	private static int height;
	private static int toolbarHeight;
	private static boolean paused;
	private static boolean soundsEnabled = true;
	private static boolean debugOn;
	private static boolean storeAmazon;
	private static String advertisingId;

	// ---------------------------------------------------------------- registered by the app

	/** Registers the main activity, its root view group and its settings file. */
	public static void init(Activity activity, ViewGroup viewGroup, SharedPreferences preferences)
	{
		mainActivity = activity;
		context = activity;
		mainViewGroup = viewGroup;
		sharedPreferences = preferences;
	}

	public static void setContext(Context c)
	{
		context = c;
	}

	public static void setSize(int w, int h, int toolbarH)
	{
		width = w;
		height = h;
		toolbarHeight = toolbarH;
	}

	public static void setPaused(boolean value)
	{
		paused = value;
	}

	public static void setSoundsEnabled(boolean value)
	{
		soundsEnabled = value;
	}

	public static void setDebugOn(boolean value)
	{
		debugOn = value;
	}

	public static void setStoreAmazon(boolean value)
	{
		storeAmazon = value;
	}

	public static void setAdvertisingId(String id)
	{
		advertisingId = id;
	}

	public static void setListener(SFLAppListener l)
	{
		listener = l;
	}

	public static SFLAppListener getListener()
	{
		return listener;
	}

	// ---------------------------------------------------------------- state

	public static Context getContext()
	{
		return context;
	}

	public static Activity getMainActivity()
	{
		return mainActivity;
	}

	public static ViewGroup getMainViewGroup()
	{
		return mainViewGroup;
	}

	public static SharedPreferences getSharedPreferences()
	{
		return sharedPreferences;
	}

	public static int getWidth()
	{
		return width;
	}

	public static int getHeight()
	{
		return height;
	}

	public static int getToolbarHeight()
	{
		return toolbarHeight;
	}

	public static float getDensity()
	{
		return context == null ? 1f : context.getResources().getDisplayMetrics().density;
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static boolean isSoundsEnabled()
	{
		return soundsEnabled;
	}

	public static boolean isDebugOn()
	{
		return debugOn;
	}

	public static boolean isStoreAmazon()
	{
		return storeAmazon;
	}

	public static String getAdvertisingId()
	{
		return advertisingId;
	}

	public static String getString(int id)
	{
		return context.getString(id);
	}

	// ---------------------------------------------------------------- the app's part, through the listener

	private static SFLAppListener app()
	{
		if (listener == null)
			listener = new SFLAppListener();
		return listener;
	}

	public static Locale getTranslationLocale()
	{
		return app().getTranslationLocale();
	}

	public static void pauseGameTimer()
	{
		app().pauseGameTimer();
	}

	public static void resumeGameTimer()
	{
		app().resumeGameTimer();
	}

	public static boolean isPlayingDailyChallenge()
	{
		return app().isPlayingDailyChallenge();
	}

	public static void cancelScheduledDailyChallengeReminder()
	{
		app().cancelScheduledDailyChallengeReminder();
	}

	public static int getNumDailyGameTypes()
	{
		return app().getNumDailyGameTypes();
	}

	public static ObjectInputStream getDailyMigrationInputStream()
	{
		return app().getDailyMigrationInputStream();
	}

	public static boolean debugDailyFakeOldArchives()
	{
		return app().debugDailyFakeOldArchives();
	}

	public static boolean debugDailyFakeLastMonth()
	{
		return app().debugDailyFakeLastMonth();
	}

	public static int debugDailyFakeLastMonthAmount()
	{
		return app().debugDailyFakeLastMonthAmount();
	}

	public static void logEvent(String event)
	{
		app().logEvent(event, null, false);
	}

	public static void logEvent(String event, boolean timed)
	{
		app().logEvent(event, null, timed);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed)
	{
		app().logEvent(event, params, timed);
	}

	public static void logEvent(String event, String paramName, String paramValue, boolean timed)
	{
		Map<String, String> params = new java.util.HashMap<String, String>();
		params.put(paramName, paramValue);
		app().logEvent(event, params, timed);
	}
}
