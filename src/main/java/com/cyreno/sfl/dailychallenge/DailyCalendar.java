/*
 * Builds the daily-challenge month screen and keeps the related settings and prompts in statics
 * backed by shared preferences. The constructor sets today through startRequestingServerTime and
 * tells the archive that date and how many previous months to open. It then builds the views, and
 * showMonth hands off to refresh, which repaints the 42-cell grid and the info texts from the
 * archive. Month and day taps change only monthShown or selectedDate and call refresh. Play
 * records that dailies were tried, closes the screen and deals the picked date. Until loadSettings
 * runs, the statics hold their defaults.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;
import com.cyreno.solitaire.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The month calendar of daily challenges: a day is picked and its deal played; won days are
 * marked, days won on their own day carry a crown. Previous months open as far as the archive
 * allows. The statics hold the daily settings and prompts the game view uses.
 */
public class DailyCalendar extends DailyStyleScreen
{
	/**
	 * Read and written directly by other screens; saveSettings persists notificationsEnabled and
	 * shownStuckViewSolutionPrompt, but showViewSolutionGuide is never saved and lasts only for
	 * the process.
	 */
	public	static	boolean		notificationsEnabled			= true;
	public	static	boolean		showViewSolutionGuide			= false;
	public	static	boolean		shownStuckViewSolutionPrompt	= false;

	/**
	 * Preference keys; dates are stored through toParsableString and read back with
	 * parseFromString.
	 */
	private	static	final	String	KEY_NOTIFICATIONS		= "DailyNotificationsEnabled";
	private	static	final	String	KEY_STUCK_PROMPT		= "DailyShownStuckViewSolutionPrompt";
	private	static	final	String	KEY_TRIED				= "DailyTriedDailyChallenges";
	private	static	final	String	KEY_LAST_TRY_PROMPT		= "DailyLastTryPromptDate";
	private	static	final	String	KEY_LAST_REMIND			= "DailyLastRemindDate";
	private	static	final	String	KEY_LAST_MONTH_SEEN		= "DailyLastMonthSeen";

	/**
	 * getServerTime returns a new DailyDate built from this, not the field itself.
	 */
	private	static	DailyDate	serverTime;
	private	static	boolean		requestingServerTime;
	private	static	boolean		requestVisibleToUser;
	private	static	boolean		triedDailyChallenges;
	private	static	DailyDate	lastTryPromptDate;
	private	static	DailyDate	lastRemindDate;
	private	static	DailyDate	lastMonthSeen;

	/**
	 * Re-read on resume, so a screen left open past midnight moves on to the new day.
	 */
	private			DailyDate		today;
	/**
	 * Always the 1st of the month shown, because showMonth rebuilds it from year and month.
	 */
	private			DailyDate		monthShown;
	/**
	 * Kept inside monthShown by showMonth and selectDay, so the highlighted cell and the status
	 * text describe the same day.
	 */
	private			DailyDate		selectedDate;
	private			View			content;
	private			TextView		monthTitle;
	private			TextView		dayInfo;
	private			TextView		monthInfo;
	private			View			prevMonthButton;
	private			View			nextMonthButton;
	/**
	 * Six rows of seven cover any month: a 31-day month starting on a Saturday reaches cell 6 + 30
	 * = 36, in the sixth row.
	 */
	private			TextView[]		dayCells = new TextView[42];
	private			MWRoundedView	playButton;
	private			MWRoundedView	leaderboardButton;
	private			MWRoundedView	doneButton;

	public DailyCalendar()
	{
		// The request sets serverTime at once, so today is known before the archive and the month
		// are derived from it.
		startRequestingServerTime(true);
		today = getServerTime();

		DailyChallengeArchive archive = DailyChallengeArchive.instance();
		archive.updateLatestSeenDate(today);
		// The number of previous months offered comes from the ad params when they exist, else
		// from the archive's default.
		archive.setAvailablePreviousMonths(SFLApp.getAdParams() != null ? SFLApp.getAdParams().getInt(DailyChallengeArchive.AD_PARAMS_MONTHS_AVAILABLE_KEY,
				DailyChallengeArchive.DEFAULT_PREVIOUS_MONTHS_AVAILABLE) : DailyChallengeArchive.DEFAULT_PREVIOUS_MONTHS_AVAILABLE);

		monthShown = new DailyDate(today.year, today.month, 1);
		selectedDate = new DailyDate(today);

		initViews(R.string.daily_challenge_title, R.drawable.dailytool100, R.style.DailyStyleScreenPopup, true, true);
		// initViews can dismiss the screen immediately; then no content is built, and refresh and
		// layoutViews do nothing because content stays null.
		if (wasDismissed())
		{
			return;
		}

		content = LayoutInflater.from(SFLApp.getContext()).inflate(R.layout.daily_calendar, rootLayout, false);
		rootLayout.addView(content);
		monthTitle = (TextView) content.findViewById(R.id.daily_month_title);
		dayInfo = (TextView) content.findViewById(R.id.daily_day_info);
		monthInfo = (TextView) content.findViewById(R.id.daily_month_info);
		prevMonthButton = content.findViewById(R.id.daily_prev_month);
		nextMonthButton = content.findViewById(R.id.daily_next_month);
		// showMonth refuses months that are out of range, so the enabled state that refresh gives
		// these buttons only reflects that rule.
		prevMonthButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMonth(monthShown.getDecrementedMonth());
			}
		});
		nextMonthButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMonth(monthShown.getIncrementedMonth());
			}
		});
		createDayGrid((LinearLayout) content.findViewById(R.id.daily_grid));

		playButton = createButton(R.string.daily_play, DAILY_CHALLENGE_GREEN);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playSelectedDay();
			}
		});
		leaderboardButton = createButton(R.string.daily_leaderboards, DAILY_CHALLENGE_ORANGE);
		leaderboardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				leaderboardButton.stopFlashing();
				SFLApp.showDailyChallengeLeaderboard();
			}
		});
		doneButton = createDoneButton();

		showMonth(monthShown);
		layoutViews();

		// The guide from the stuck prompt points at the played deal's leaderboard, where the
		// solution is shown; the flag is cleared there.
		leaderboardButton.setVisibility(SFLApp.isPlayingDailyChallenge() ? View.VISIBLE : View.GONE);
		if (showViewSolutionGuide && SFLApp.isPlayingDailyChallenge())
		{
			// The flashing draws the eye to the leaderboard and is stopped by the button's click
			// handler.
			leaderboardButton.startFlashing(700, 0.3f, Color.argb(160, 255, 255, 255));
		}
	}

	private MWRoundedView createButton(int textID, int color)
	{
		MWRoundedView button = new MWRoundedView(SFLApp.getContext());
		button.setText(textID);
		button.setRounded(0f, true);
		button.setBackgroundColors(color, Color.WHITE, 0);
		button.setTextColors(Color.WHITE, color, 0);
		button.setTextSizePercentage(0.55f);
		button.setSoundEffectsEnabled(useSounds);
		rootLayout.addView(button);
		return button;
	}

	private void createDayGrid(LinearLayout grid)
	{
		// getShortWeekdays is indexed by Calendar constants, starting from SUNDAY = 1 with index 0
		// empty, so i = 0..6 gives Sunday to Saturday; the grid starts on Sunday whatever the
		// locale.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		LinearLayout header = new LinearLayout(SFLApp.getContext());
		for (int i = 0; i < 7; ++i)
		{
			header.addView(createCell(weekdays[Calendar.SUNDAY + i]));
		}
		grid.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		for (int row = 0; row < 6; ++row)
		{
			LinearLayout line = new LinearLayout(SFLApp.getContext());
			for (int col = 0; col < 7; ++col)
			{
				final TextView cell = createCell("");
				cell.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tag holds the day number, or null for blank cells, which selectDay
						// ignores.
						selectDay((Integer) cell.getTag());
					}
				});
				// The index row * 7 + col matches the cell index that refresh maps to day numbers.
				dayCells[row * 7 + col] = cell;
				line.addView(cell);
			}
			// Height 0 with weight 1 shares the grid's height equally among the six day rows.
			grid.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		}
	}

	private TextView createCell(String text)
	{
		TextView cell = new TextView(SFLApp.getContext());
		cell.setText(text);
		cell.setGravity(Gravity.CENTER);
		cell.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		params.setMargins(2, 2, 2, 2);
		cell.setLayoutParams(params);
		return cell;
	}

	/**
	 * Shows the given month if the archive makes it available and it is not after today's month.
	 */
	private void showMonth(DailyDate month)
	{
		if (month.compareToIgnoreDay(today) > 0 || !DailyChallengeArchive.instance().isMonthAvailable(month))
		{
			return;
		}
		monthShown = new DailyDate(month.year, month.month, 1);
		// Opening today's month selects today; any other month selects its 1st.
		selectedDate = monthShown.isSameMonth(today) ? new DailyDate(today) : new DailyDate(monthShown);
		updateThemedBackground();
		refresh();
	}

	private void selectDay(Integer day)
	{
		if (day != null)
		{
			selectedDate = new DailyDate(monthShown.year, monthShown.month, day);
			refresh();
		}
	}

	private void refresh()
	{
		if (content == null)
		{
			return;
		}
		DailyChallengeArchive archive = DailyChallengeArchive.instance();
		monthTitle.setText(new SimpleDateFormat("MMMM yyyy").format(monthShown.toDate()));
		prevMonthButton.setEnabled(archive.isMonthAvailable(monthShown.getDecrementedMonth()));
		nextMonthButton.setEnabled(monthShown.compareToIgnoreDay(today) < 0);

		DayArchive[] days = archive.getDayArchivesForMonth(monthShown);
		// The 1st's offset in a Sunday-first week: DAY_OF_WEEK runs from 1 (Sunday) to 7, so a
		// month starting on Wednesday (4) leaves cells 0-2 blank and puts day 1 in cell 3.
		int firstCell = monthShown.toCalendar().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int numDays = Shared.getNumDaysInMonth(monthShown.year, monthShown.month);
		for (int i = 0; i < dayCells.length; ++i)
		{
			TextView cell = dayCells[i];
			int day = i - firstCell + 1;
			// Each cell's drawable is cleared first, so a crown from the previous month doesn't
			// stay on a reused cell.
			cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (day < 1 || day > numDays)
			{
				cell.setText("");
				cell.setTag(null);
				cell.setEnabled(false);
				cell.setContentDescription(null);
				cell.setBackgroundColor(Color.TRANSPARENT);
				continue;
			}
			DailyDate date = new DailyDate(monthShown.year, monthShown.month, day);
			// Days after today are grey and disabled, so they can't be tapped.
			boolean playable = date.compareTo(today) <= 0;
			// days is indexed from 0 for day 1; a null entry means the archive has no record for
			// that day, which counts as not won.
			DayArchive dayArchive = days[day - 1];
			boolean won = dayArchive != null && dayArchive.won;
			boolean crown = won && dayArchive.wonOnFirstDayAvailable;
			cell.setText(String.valueOf(day));
			cell.setTag(day);
			cell.setEnabled(playable);
			cell.setTextColor(playable ? Color.WHITE : Color.GRAY);
			if (crown)
			{
				cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.daily_crown, 0, 0);
			}
			cell.setContentDescription(day + (crown ? " " + SFLApp.getContext().getString(R.string.daily_day_crown)
					: won ? " " + SFLApp.getContext().getString(R.string.daily_day_won) : ""));
			// The selection colour takes precedence over the won colour.
			int color = date.isSameDay(selectedDate) ? DAILY_CHALLENGE_ORANGE : won ? DAILY_CHALLENGE_GREEN : DAILY_CALENDAR_DAY_BACKGROUND;
			cell.setBackgroundColor(color);
		}

		DayArchive selected = archive.getDayArchive(selectedDate);
		boolean selectedPlayable = selectedDate.compareTo(today) <= 0;
		// The status is chosen in this order: a future day is locked; no record or not won gives
		// not won; won on its own day gives the crown; otherwise won.
		int status = !selectedPlayable ? R.string.daily_day_locked : selected == null || !selected.won ? R.string.daily_day_not_won
				: selected.wonOnFirstDayAvailable ? R.string.daily_day_crown : R.string.daily_day_won;
		dayInfo.setText(DateFormat.getDateInstance(DateFormat.FULL).format(selectedDate.toDate()) + "\n" + SFLApp.getContext().getString(status));
		// The summary pairs the days won in the shown month with the trophy total across the whole
		// archive.
		monthInfo.setText(SFLApp.getContext().getString(R.string.daily_month_summary, archive.getNumDaysWonInMonth(monthShown), archive.getNumTrophiesTotal()));
		playButton.setEnabled(selectedPlayable);
	}

	private void playSelectedDay()
	{
		// Future days are refused here as well as by disabling the play button.
		if (selectedDate.compareTo(today) > 0)
		{
			return;
		}
		// Settings are saved before dismissing, so the tried flag is stored even if dealing fails.
		triedDailyChallenges = true;
		saveSettings();
		dismiss();
		// A copy of selectedDate is dealt, so later changes to this screen's field don't reach the
		// game.
		SFLApp.dealDailyChallenge(new DailyDate(selectedDate));
	}

	@Override
	public void layoutViews()
	{
		super.layoutViews();
		if (content == null || wasDismissed())
		{
			return;
		}
		// Three equal buttons with four gaps fill the width: a 1000-wide layout with spacing 20
		// gives (1000 - 80) / 3 ≈ 306.7 each.
		float buttonWidth = (layoutWidth - horizSpacing * 4) / 3f;
		float buttonsY = layoutHeight - bottomButtonsHeight - vertSpacing;
		// The content fills the space from below the banner to above the buttons, with a spacing
		// gap on every side.
		setFrame(content, horizSpacing, bannerHeight + vertSpacing, layoutWidth - horizSpacing * 2, buttonsY - bannerHeight - vertSpacing * 2);
		setFrame(leaderboardButton, horizSpacing, buttonsY, buttonWidth, bottomButtonsHeight);
		setFrame(playButton, horizSpacing * 2 + buttonWidth, buttonsY, buttonWidth, bottomButtonsHeight);
		setFrame(doneButton, horizSpacing * 3 + buttonWidth * 2, buttonsY, buttonWidth, bottomButtonsHeight);
	}

	@Override
	protected boolean useThemedBackgrounds()
	{
		return true;
	}

	@Override
	protected void onInfoButtonClicked()
	{
		DailyStyleTutorial.show();
	}

	@Override
	protected void onDoneClicked()
	{
		dismiss();
	}

	@Override
	protected void onActivityResume()
	{
		// The date is re-read quietly on resume, so a screen left open across midnight unlocks the
		// new day.
		startRequestingServerTime(false);
		today = getServerTime();
		refresh();
	}

	public int getCurrMonthSelected()
	{
		// 0 when no month has been set.
		return monthShown != null ? monthShown.month : 0;
	}

	/**
	 * The date the daily challenges go by, known once a request has been answered; null before.
	 */
	public static DailyDate getServerTime()
	{
		return serverTime != null ? new DailyDate(serverTime) : null;
	}

	public static boolean isRequestingServerTime()
	{
		return requestingServerTime;
	}

	/**
	 * No time server is named anywhere, so the request is answered at once with the device date.
	 * The archive moves on to that date.
	 */
	public static void startRequestingServerTime(boolean visibleToUser)
	{
		requestVisibleToUser = visibleToUser;
		requestingServerTime = true;
		serverTime = DailyDate.today();
		requestingServerTime = false;
		DailyChallengeArchive.instance().updateLatestSeenDate(serverTime);
	}

	public static boolean isRequestVisibleToUser()
	{
		return requestVisibleToUser;
	}

	public static void setRequestVisibleToUser(boolean visible)
	{
		requestVisibleToUser = visible;
	}

	public static void loadSettings()
	{
		SharedPreferences prefs = SFLApp.getSharedPreferences();
		notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS, true);
		shownStuckViewSolutionPrompt = prefs.getBoolean(KEY_STUCK_PROMPT, false);
		triedDailyChallenges = prefs.getBoolean(KEY_TRIED, false);
		lastTryPromptDate = DailyDate.parseFromString(prefs.getString(KEY_LAST_TRY_PROMPT, null));
		lastRemindDate = DailyDate.parseFromString(prefs.getString(KEY_LAST_REMIND, null));
		lastMonthSeen = DailyDate.parseFromString(prefs.getString(KEY_LAST_MONTH_SEEN, null));
	}

	public static void saveSettings()
	{
		// All six values are written in one edit and stored asynchronously by apply; a null date
		// is passed as a null string, which removes that key.
		SFLApp.getSharedPreferences().edit()
				.putBoolean(KEY_NOTIFICATIONS, notificationsEnabled)
				.putBoolean(KEY_STUCK_PROMPT, shownStuckViewSolutionPrompt)
				.putBoolean(KEY_TRIED, triedDailyChallenges)
				.putString(KEY_LAST_TRY_PROMPT, lastTryPromptDate != null ? lastTryPromptDate.toParsableString() : null)
				.putString(KEY_LAST_REMIND, lastRemindDate != null ? lastRemindDate.toParsableString() : null)
				.putString(KEY_LAST_MONTH_SEEN, lastMonthSeen != null ? lastMonthSeen.toParsableString() : null)
				.apply();
	}

	public static DailyDate getLastTryPromptDate()
	{
		return lastTryPromptDate;
	}

	public static boolean hasTriedDailyChallenges()
	{
		return triedDailyChallenges;
	}

	public static void setLastTryPromptDateToToday()
	{
		// Uses the device date from DailyDate.today, not serverTime.
		lastTryPromptDate = DailyDate.today();
		saveSettings();
	}

	public static void setLastRemindDateToToday()
	{
		lastRemindDate = DailyDate.today();
		saveSettings();
	}

	public static boolean wasLastRemindDateBeforeToday()
	{
		// With no recorded reminder this returns true, so the first check always allows a
		// reminder.
		return lastRemindDate == null || lastRemindDate.compareTo(DailyDate.today()) < 0;
	}

	/**
	 * Once a player has tried the daily challenges, the first launch in a new month tells that a
	 * new month has begun. Returns true when the message shows.
	 */
	public static boolean showRolloverMessageIfNeeded()
	{
		DailyDate now = DailyDate.today();
		DailyDate previous = lastMonthSeen;
		// The month is recorded and saved before any check, so the message shows once per new
		// month and never on the first launch, when no month was recorded.
		lastMonthSeen = now;
		saveSettings();
		if (!triedDailyChallenges || previous == null || previous.isSameMonth(now))
		{
			return false;
		}
		MessageBox messageBox = new MessageBox();
		messageBox.setTitleText(R.string.daily_challenge_title);
		messageBox.setMainText(R.string.daily_rollover_text);
		messageBox.setButton1(R.string.daily_prompt_later, null);
		messageBox.setButton2(R.string.daily_prompt_play, new Runnable()
		{
			@Override
			public void run()
			{
				SFLApp.showDailyCalendar();
			}
		});
		messageBox.show();
		return true;
	}

	/**
	 * In a daily challenge, after repeated hint taps that found no move, offers after the delay to
	 * show how the deal is won. Returns true when the offer is made.
	 */
	public static boolean showDailyChallengesNoMoreMovesPromptIfNeeded(boolean hintStreak, int delayMillis)
	{
		// hintStreak comes from the caller; the prompt applies only while a daily deal is being
		// played.
		if (!hintStreak || !SFLApp.isPlayingDailyChallenge())
		{
			return false;
		}
		// Only the check happens now; the box is built and shown after the delay, so true means it
		// was scheduled.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MessageBox messageBox = new MessageBox();
				messageBox.setTitleText(R.string.daily_challenge_title);
				messageBox.setMainText(R.string.daily_no_more_moves_text);
				messageBox.setButton1(R.string.daily_no_thanks, null);
				messageBox.setButton2(R.string.daily_show_me_how, new Runnable()
				{
					@Override
					public void run()
					{
						// Set before the calendar opens, because its constructor reads this flag
						// to flash the leaderboard button.
						showViewSolutionGuide = true;
						SFLApp.showDailyCalendar();
					}
				});
				messageBox.show();
			}
		}, delayMillis);
		return true;
	}
}
