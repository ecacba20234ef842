/*
 * Decides whether to offer a survey, shows the offer as a popup, and remembers across launches
 * which survey was offered, how many times, when it was last offered, and whether it was taken.
 * Callers get the one shared object through instance(), and init must run before
 * attemptShowSurveyPrompt so that the stored state and first-run time are loaded.
 * attemptShowSurveyPrompt reads remote parameters and resets the counters when the survey changes.
 * It then applies a chain of gates, shows the popup and saves the new count and time. Accepting
 * the offer marks the survey as taken, which blocks any further offers for that URL and version.
 */
package com.cyreno.sfl.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.cyreno.advertising.AdParams2;

import java.util.Iterator;
import java.util.List;

public class SFLSurveyPrompter
{
    private static final String LAST_SURVEY_URL_KEY = "lastSurveyUrl";
    private static final String LAST_SURVEY_VERSION_KEY = "lastSurveyVersion";
    private static final String LAST_SURVEY_PROMPT_TIME = "lastSurveyPromptTime";
    private static final String CURR_SURVEY_TIMES_PROMPTED = "currSurveyTimesPrompted";
    private static final String CURR_SURVEY_TAKEN = "currSurveyTaken";

    private static final int SURVEY_MIN_DAYS_DEFAULT = 7;
    private static final int SURVEY_MAX_PROMPTS_DEFAULT = 2;
    private static final int SURVEY_MIN_DAYS_SINCE_LAST_PROMPT = 3;

    private String defaultSurveyUrl;
    private int defaultSurveyVersion;
    private long currVersionFirstRunTime;
    private String lastSurveyUrl;
    private int lastSurveyVersion;
    private long lastSurveyPromptTime;
    private int currSurveyTimesPrompted;
    private boolean currSurveyTaken;

    private SFLPopupMessageBox surveyPromptView;

    private static SFLSurveyPrompter self = null;

    /**
     * Creates the instance lazily; synchronized so that two threads calling it at the same moment
     * cannot create two instances.
     */
    public static synchronized SFLSurveyPrompter instance()
    {
        if (self == null)
        {
            self = new SFLSurveyPrompter();
        }

        return self;
    }

    /**
     * Takes the caller's first-run time and defaults, then loads the five saved values. A fresh
     * install loads a null URL, version 0, time 0, zero prompts and not taken.
     */
    public void init(long currVersionFirstRunTime, String defaultSurveyUrl, int defaultSurveyVersion)
    {
        this.currVersionFirstRunTime = currVersionFirstRunTime;
        this.defaultSurveyUrl = defaultSurveyUrl;
        this.defaultSurveyVersion = defaultSurveyVersion;

        this.lastSurveyUrl = SFLStorageManager.instance().getString(LAST_SURVEY_URL_KEY, null);
        this.lastSurveyVersion = SFLStorageManager.instance().getInt(LAST_SURVEY_VERSION_KEY, 0);
        this.lastSurveyPromptTime = SFLStorageManager.instance().getLong(LAST_SURVEY_PROMPT_TIME, 0);
        this.currSurveyTimesPrompted = SFLStorageManager.instance().getInt(CURR_SURVEY_TIMES_PROMPTED, 0);
        this.currSurveyTaken = SFLStorageManager.instance().getBoolean(CURR_SURVEY_TAKEN, false);
    }

    /**
     * Writes all five fields in one chained edit with a single commit, so the saved values never
     * reflect only part of an update.
     */
    private void saveData()
    {
        SFLStorageManager.instance().putString(LAST_SURVEY_URL_KEY, lastSurveyUrl)
                .putInt(LAST_SURVEY_VERSION_KEY, lastSurveyVersion)
                .putLong(LAST_SURVEY_PROMPT_TIME, lastSurveyPromptTime)
                .putInt(CURR_SURVEY_TIMES_PROMPTED, currSurveyTimesPrompted)
                .putBoolean(CURR_SURVEY_TAKEN, currSurveyTaken).commit();
    }

    public boolean attemptShowSurveyPrompt()
    {
        AdParams2 adParams = SFLApp.getAdParams();
        if (adParams == null) return false;

        // If we have no network connection, we just won't get the survey prompt
        if (!Shared.isNetworkAvailable()) return false;

        String url = adParams.getString("surveyUrl", this.defaultSurveyUrl);
        if (url == null || url.equals("")) return false;

        int version = adParams.getInt("surveyVersion", this.defaultSurveyVersion);

        // A different URL or version counts as a new survey, so the prompt count and taken flag
        // start over. This is saved even if a later gate refuses. lastSurveyPromptTime is kept, so
        // the three-day gap still applies when one survey replaces another.
        if (this.lastSurveyUrl == null || !this.lastSurveyUrl.equals(url) || this.lastSurveyVersion != version)
        {
            this.lastSurveyUrl = url;
            this.lastSurveyVersion = version;
            this.currSurveyTimesPrompted = 0;
            this.currSurveyTaken = false;

            saveData();
        }

        if (this.currSurveyTaken) return false;

        // Only prompt English-speaking users
        if (!DeviceLanguage.isEnglish()) return false;

        int surveyMaxPrompts = adParams.getInt("surveyMaxPrompts", SURVEY_MAX_PROMPTS_DEFAULT);
        if (this.currSurveyTimesPrompted >= surveyMaxPrompts) return false;

        int surveyMinDays = adParams.getInt("surveyMinDays", SURVEY_MIN_DAYS_DEFAULT);
        // Example: with surveyMinDays at 7, the current app version must have first run at least 7
        // days ago before any prompt appears.
        if (System.currentTimeMillis() - this.currVersionFirstRunTime < (surveyMinDays * Shared.MILLIS_IN_A_DAY))
            return false;

        // A user who has never been prompted has a saved time of 0, so this gap check passes for
        // them.
        if (System.currentTimeMillis() - this.lastSurveyPromptTime < (SURVEY_MIN_DAYS_SINCE_LAST_PROMPT * Shared.MILLIS_IN_A_DAY))
            return false;

        // If a list of app versions is given, the installed version must be one of them
        List<String> surveyAppVersions = adParams.getArray("surveyAppVersions");
        // A missing or empty list skips this check. Otherwise versionName must exactly match one
        // entry, and missing package info refuses the prompt.
        if (surveyAppVersions != null && !surveyAppVersions.isEmpty())
        {
            PackageInfo pi = Shared.getPackageInfo(SFLApp.getContext());
            if (pi == null) return false;

            boolean found = false;
            for (String sav : surveyAppVersions)
            {
                if (sav.equals(pi.versionName))
                {
                    found = true;
                    break;
                }
            }

            if (!found) return false;
        }

        int surveyMinVersionCode = adParams.getInt("surveyMinVersionCode", -1);
        // The default of -1 turns this check off. Unlike the version list, missing package info
        // lets the prompt through. Example: a minimum of 40 with versionCode 38 refuses.
        if (surveyMinVersionCode >= 0)
        {
            PackageInfo pi = Shared.getPackageInfo(SFLApp.getContext());
            if (pi != null)
            {
                if (pi.versionCode < surveyMinVersionCode)
                {
                    return false;
                }
            }
        }

        // The count and time are recorded as soon as the popup is shown, whichever button is
        // pressed later, so choosing "No thanks" still uses up one of the allowed prompts.
        showSurveyPrompt(url);
        this.currSurveyTimesPrompted += 1;
        this.lastSurveyPromptTime = System.currentTimeMillis();
        saveData();

        return true;
    }

    /**
     * Returns false until a prompt has been created while the app is running.
     */
    public boolean isSurveyPromptShowing()
    {
        return (this.surveyPromptView != null && this.surveyPromptView.isShown());
    }

    private void showSurveyPrompt(final String surveyUrl)
    {
        this.surveyPromptView = new SFLPopupMessageBox.Builder(SFLApp.getContext())
                .setMessage(SFLApp.Resource.STRING_SURVEY_PROMPT_TEXT.getID())
                .setIconFancyPants("img_popup_icon_messagebox_survey_")
                .setButton1(SFLApp.Resource.STRING_NO_THANKS.getID(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SFLApp.logEvent("SurveyNo");
                    }
                }).setButton2(SFLApp.Resource.STRING_TAKE_SURVEY.getID(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SFLSurveyPrompter.this.showSurvey(surveyUrl);
                        SFLApp.logEvent("SurveyYes");
                    }
                }).create();

        this.surveyPromptView.show();

        SFLApp.logEvent("SurveyPrompt");
    }

    private void showSurvey(String surveyUrl)
    {
        // The survey is marked as taken and saved before the launch is tried, so a failed launch
        // still stops further prompts for this survey.
        this.currSurveyTaken = true;
        saveData();

        try
        {
            Intent intent = new Intent(SFLApp.getContext(), SFLSurveyActivity.class);
            intent.putExtra("SFLSurveyActivity.Url", surveyUrl);
            // The URL reaches the survey activity through the "SFLSurveyActivity.Url" extra. Any
            // exception during the launch is only logged.
            SFLApp.getMainActivity().startActivity(intent);
        }
        catch (Throwable t)
        {
            Log.e("SFLSurveyPrompter", "Exception", t);
        }
    }
}
