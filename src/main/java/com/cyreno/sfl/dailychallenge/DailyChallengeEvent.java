package com.cyreno.sfl.dailychallenge;

import android.content.SharedPreferences;

import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

/**
 * A Daily Challenge campaign configured through ad params. Its status comes from comparing the
 * current date with the start and end dates.
 */
public class DailyChallengeEvent
{
    /**
     * toString forms part of the preference keys, e.g. "ShowEventMessageActive". Renaming these
     * strings would orphan the stored show-once flags.
     */
    private enum DailyChallengeEventStatus
    {
        UPCOMING, ACTIVE, ENDING, INACTIVE;

        public String toString()
        {
            switch(this)
            {
                case ACTIVE:
                    return "Active";
                case ENDING:
                    return "Ending";
                case INACTIVE:
                    return "Inactive";
                default:
                    return "Upcoming";
            }
        }
    }

    private DailyChallengeEventStatus currentEventStatus;

    private String eventID;
    private DailyChallengeArchive.DailyDate currentDate;
    private DailyChallengeArchive.DailyDate startDate;
    private DailyChallengeArchive.DailyDate endDate;
    /**
     * Replaced by the DCC_PriorDays value, default 2, whenever ad params exist.
     */
    private int startDateWarning = 1;
    /**
     * With 0, ENDING applies only when endDate.getDaysSince(currentDate) is exactly 0.
     */
    private int endDateWarning = 0;
    private String titleUpcoming = "";
    private String titleActive = "";
    private String titleEnding = "";
    private int imageID;
    private int unlockedMonths;
    private int totalNewMonthsUnlocked;

    private boolean serverDateReceived;


    private static final String CURRENT_DAILY_CHALLENGE_EVENT_ID = "CurrentDailyChallengeEventID";
    private static final String SHOW_EVENT_MESSAGE_PREFIX = "ShowEventMessage";

    private static final String AD_PARAMS_KEY_EVENT_ID = "DCC_EventID";
    private static final String AD_PARAMS_KEY_START_DATE = "DCC_StartDate";
    private static final String AD_PARAMS_KEY_END_DATE = "DCC_EndDate";
    private static final String AD_PARAMS_KEY_PRIOR_DAYS_WARNING = "DCC_PriorDays";
    private static final String AD_PARAMS_KEY_TITLE_UPCOMING = "DCC_TitlePrior";
    private static final String AD_PARAMS_KEY_TITLE_ACTIVE = "DCC_TitleDuring";
    private static final String AD_PARAMS_KEY_TITLE_ENDING = "DCC_TitleEnding";
    private static final String AD_PARAMS_KEY_IMAGE_ID = "DCC_ImageID";
    private static final String AD_PARAMS_KEY_UNLOCKED_MONTHS = "DCC_NumberOfMonthsAvailable";

    public DailyChallengeEvent()
    {
        // Are we up to date already?
        DailyChallengeArchive.DailyDate serverDate = DailyCalendar.getServerTime();
        // Without a server time the device date is used. serverDateReceived stays false, which
        // keeps isEventRunning false until updateCurrentDate supplies a server date.
        if(serverDate != null)
        {
            currentDate = serverDate;
            serverDateReceived = true;
        }
        else
        {
            currentDate = DailyChallengeArchive.DailyDate.today();
            serverDateReceived = false;
        }

        // Defaults to "", so the first non-empty event ID always counts as new.
        String previousEventID = SFLApp.getSharedPreferences().getString(CURRENT_DAILY_CHALLENGE_EVENT_ID, "");

        if (SFLApp.getAdParams() != null)
        {
            eventID = SFLApp.getAdParams().getString(AD_PARAMS_KEY_EVENT_ID, "");
            startDate = DailyChallengeArchive.DailyDate.parseFromMonthDayYearString(SFLApp.getAdParams().getString(AD_PARAMS_KEY_START_DATE, ""));
            endDate = DailyChallengeArchive.DailyDate.parseFromMonthDayYearString(SFLApp.getAdParams().getString(AD_PARAMS_KEY_END_DATE, ""));

            startDateWarning = SFLApp.getAdParams().getInt(AD_PARAMS_KEY_PRIOR_DAYS_WARNING, 2);
            titleUpcoming = SFLApp.getAdParams().getString(AD_PARAMS_KEY_TITLE_UPCOMING, "");
            titleActive = SFLApp.getAdParams().getString(AD_PARAMS_KEY_TITLE_ACTIVE, "");
            titleEnding = SFLApp.getAdParams().getString(AD_PARAMS_KEY_TITLE_ENDING, "");
            imageID = SFLApp.getAdParams().getInt(AD_PARAMS_KEY_IMAGE_ID, 1);
            unlockedMonths = SFLApp.getAdParams().getInt(AD_PARAMS_KEY_UNLOCKED_MONTHS, 3);

            // A new non-empty ID re-arms all three phase messages, so each can show once for this
            // event. An empty ID never touches the stored flags.
            if(!eventID.equals("") && !eventID.equals(previousEventID))
            {
                // We have a new EventID. The fact that this stored value is different than what we have now means that
                // this is the first time we're launching with this event. This means we should show a message if possible
                SharedPreferences.Editor preferenceEditor = SFLApp.getSharedPreferences().edit();
                preferenceEditor.putString(CURRENT_DAILY_CHALLENGE_EVENT_ID, eventID);

                preferenceEditor.putBoolean(SHOW_EVENT_MESSAGE_PREFIX + DailyChallengeEventStatus.UPCOMING, true);
                preferenceEditor.putBoolean(SHOW_EVENT_MESSAGE_PREFIX + DailyChallengeEventStatus.ACTIVE, true);
                preferenceEditor.putBoolean(SHOW_EVENT_MESSAGE_PREFIX + DailyChallengeEventStatus.ENDING, true);

                preferenceEditor.apply();
            }
        }

        // The status must be set first, because unlocking depends on isEventRunning.
        setCurrentEventStatus();
        unlockDailyCalendarMonthsForEvent();

        // Store the total number of months unlocked from the event. We could get this in the launch message, so let's
        // have it ready. Since unlockedMonths indicates the number total in the archive (current month + N unlocked months)
        // we remove 1 to account for the current month. Then we remove the number of previously unlocked months to
        // get the total new months this event has unlocked
        int defaultPrevMonthsAvailable = SFLApp.getAdParams() != null
                ? SFLApp.getAdParams().getInt("DailyChallengeMonthsAvailable", 1) : 1;
        // With unlockedMonths 3 and DailyChallengeMonthsAvailable 1, this gives 3 - 1 - 1 = 1 new
        // month. Smaller ad param values can make it zero or negative.
        totalNewMonthsUnlocked = unlockedMonths - defaultPrevMonthsAvailable - 1;
    }

    /**
     * Let d be getDaysSince(currentDate). UPCOMING when 0 < start d <= startDateWarning, e.g. d is
     * 1 or 2 with a warning of 2. ACTIVE when start d <= 0 and end d > endDateWarning. ENDING when
     * 0 <= end d <= endDateWarning. Everything else is INACTIVE, including earlier than the
     * warning window, after the end, or any date missing.
     */
    private void setCurrentEventStatus()
    {
        if(currentDate == null || startDate == null || endDate == null)
        {
            currentEventStatus = DailyChallengeEventStatus.INACTIVE;
        }
        else if(startDate.getDaysSince(currentDate) > 0 && startDate.getDaysSince(currentDate) <= startDateWarning)
        {
            // Upcoming (within the warning)
            currentEventStatus = DailyChallengeEventStatus.UPCOMING;
        }
        else if(startDate.getDaysSince(currentDate) <= 0 && endDate.getDaysSince(currentDate) > endDateWarning)
        {
            // Active
            currentEventStatus = DailyChallengeEventStatus.ACTIVE;
        }
        else if(endDate.getDaysSince(currentDate) <= endDateWarning && endDate.getDaysSince(currentDate) >= 0)
        {
            currentEventStatus = DailyChallengeEventStatus.ENDING;
        }
        else
        {
            currentEventStatus = DailyChallengeEventStatus.INACTIVE;
        }
    }

    // Sets the current date, then recomputes the event status and unlocked months.
    public void updateCurrentDate(DailyChallengeArchive.DailyDate currentDate, boolean isServerDate)
    {
        // Also re-runs the unlock, so a late server date can unlock months after construction.
        this.currentDate = currentDate;
        this.serverDateReceived = isServerDate;
        setCurrentEventStatus();
        unlockDailyCalendarMonthsForEvent();
    }

    /**
     * The phase alone is not enough. The event counts as running only once a server date has been
     * received.
     */
    public boolean isEventRunning()
    {
        if(!serverDateReceived)
        {
            // IF we don't have the server date, we don't know if the event is really running.
            return false;
        }

        return (currentEventStatus == DailyChallengeEventStatus.ACTIVE || currentEventStatus == DailyChallengeEventStatus.ENDING);
    }

    public void unlockDailyCalendarMonthsForEvent()
    {
        // This will unlock the number of monthly puzzles that this event supplies, if the event is running.
        // This method does not set those puzzles' completed state.
        if(isEventRunning())
        {
            // unlockedMonths includes the current month, e.g. 3 unlocks 2 previous months.
            int maxNumberOfUnlockedMonths = unlockedMonths - 1; // Subtract one because we include the current month in our unlocked number

            DailyChallengeArchive.instance().setAvailablePreviousMonths(maxNumberOfUnlockedMonths);
        }
    }

    public boolean shouldShowLaunchMessage()
    {
        // Checks the same previous-month count that unlockDailyCalendarMonthsForEvent grants.
        if(!DailyChallengeArchive.instance().hasDatesLeftToComplete(unlockedMonths - 1))
        {
            // If there are no dates left to complete, don't show the message.
            return false;
        }

        if(currentDate == null)
        {
            // We shouldn't show the event message marketing the beginning of an upcoming event if we don't
            // have a current date available, because it's possible that it isn't upcoming anymore.
            return false;
        }

        if(currentEventStatus == DailyChallengeEventStatus.INACTIVE)
        {
            return false;
        }

        // A flag never written defaults to true, so a phase is shown unless it was cleared after
        // display.
        return SFLApp.getSharedPreferences().getBoolean(SHOW_EVENT_MESSAGE_PREFIX + currentEventStatus.toString(), true);
    }

    /**
     * The flag is cleared only after show() succeeds. Any exception is swallowed and the flag
     * stays set, so the message can be tried again on a later launch.
     */
    public void showEventMessage()
    {
        try
        {
            MessageBox messageBox = new MessageBox();
            messageBox.setMainImage(getMessageBoxImage());
            messageBox.setTitleText(getMessageBoxTitle());
            messageBox.setMainText(getMessageBoxMainText());

            if(currentEventStatus == DailyChallengeEventStatus.ACTIVE || currentEventStatus == DailyChallengeEventStatus.ENDING)
            {
                messageBox.setButton1(SFLApp.Resource.STRING_OK.getID(), null);
                messageBox.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
                messageBox.setButton2(SFLApp.Resource.STRING_PLAY_NOW.getID(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SFLApp.cancelScheduledDailyChallengeReminder();

                        // Ensure we're requesting the server time, and that it's showing in the calendar
                        if(!DailyCalendar.isRequestingServerTime())
                        {
                            DailyCalendar.startRequestingServerTime(true);
                        }
                        else if(!DailyCalendar.isRequestVisibleToUser())
                        {
                            DailyCalendar.setRequestVisibleToUser(true);
                        }

                        // Track launches that result from the DCC Campaign
                        switch(currentEventStatus)
                        {
                            case ACTIVE:
                                SFLApp.logEvent("DCCampaignPromptActive_Play", true);
                                break;
                            case ENDING:
                                SFLApp.logEvent("DCCampaignPromptEnding_Play", true);
                                break;
                        }
                    }
                });
                messageBox.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);
            }
            else
            {
                messageBox.setButton1(SFLApp.Resource.STRING_OK.getID(), null);
                messageBox.setButton1Colors(MessageBox.BLUE_BUTTON_COLOR, -1);
            }

            messageBox.show();

            // We don't want it to show again if it has already shown once
            SharedPreferences.Editor preferenceEditor = SFLApp.getSharedPreferences().edit();
            preferenceEditor.putBoolean(SHOW_EVENT_MESSAGE_PREFIX + currentEventStatus.toString(), false);
            preferenceEditor.apply();

            // Track which calendar-launch message showed (which message the user was exposed to)
            switch(currentEventStatus)
            {
                case UPCOMING:
                    SFLApp.logEvent("DCCampaignPromptIntro", true);
                    break;
                case ACTIVE:
                    SFLApp.logEvent("DCCampaignPromptActive", true);
                    break;
                case ENDING:
                    SFLApp.logEvent("DCCampaignPromptEnding", true);
                    break;
            }
        }
        catch (Throwable t)
        {
            // Failing to show the message is ignored
        }
    }

    private String getMessageBoxTitle()
    {
        switch (currentEventStatus)
        {
            case UPCOMING:
                return titleUpcoming;
            case ACTIVE:
                return titleActive;
            case ENDING:
                return titleEnding;
            default: // INACTIVE, or something unintended
                return "";
        }
    }

    /**
     * Maps DCC_ImageID 0, 1 and 2 to drawables. Absent ad params leave imageID at 0. Any other
     * value falls back to the catch-up image.
     */
    private int getMessageBoxImage()
    {
        switch (imageID)
        {
            case 0:
                return SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP.getID();

            case 1:
                return SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_ROYAL.getID();

            case 2:
                return SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_WINTER.getID();
        }

        // Fallback for unknown image IDs
        return SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP.getID();
    }

    /**
     * The format arguments are the month count and a plural suffix: 1 gives "" and 2 gives "s".
     * For UPCOMING the start date text is appended to the format string itself before formatting.
     */
    private String getMessageBoxMainText()
    {
        switch (currentEventStatus)
        {
            case UPCOMING:
                return String.format(SFLApp.getTranslationLocale(), SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_UPCOMING.getString() + " " + getEventDateStartString(), totalNewMonthsUnlocked, totalNewMonthsUnlocked > 1 ? "s" : "");
            case ACTIVE:
                return String.format(SFLApp.getTranslationLocale(), SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_ACTIVE.getString(), totalNewMonthsUnlocked, totalNewMonthsUnlocked > 1 ? "s" : "");
            case ENDING:
                return String.format(SFLApp.getTranslationLocale(), SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_ENDING.getString(), totalNewMonthsUnlocked, totalNewMonthsUnlocked > 1 ? "s" : "");
            default: // INACTIVE, or something unintended
                return "";
        }
    }

    /**
     * Gives the month name, the day and its ordinal suffix. It is reached only for UPCOMING, where
     * startDate is non-null.
     */
    private String getEventDateStartString()
    {
        return Shared.getMonthName(startDate.month, false) + " " + startDate.day + Shared.getOrdinalNumberSuffix(startDate.day);
    }
}
