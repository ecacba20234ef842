/*
 * Shows the game's settings screen and keeps the running game in step with it. onCreate loads the
 * preference layout and attaches a listener to each entry. Most listeners write the new choice
 * into the static "MWSolitaire" settings and call Solitaire.newSettings so the game reloads it.
 * Other entries start activities, send support mail or open Helpshift FAQs with diagnostic data,
 * or pick an image that onActivityResult hands to CropActivity. Static flags set before the screen
 * appears (list to reopen, Vegas prompt, crop failure, auto-scroll target) are read once in
 * onCreate or onResume and then cleared.
 */
package com.cyreno.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLBannerAdManager;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.tools.CropActivity;
import com.treasuredata.android.TreasureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Preferences extends PreferenceActivity
{
    /**
     * Key of the root PreferenceScreen; findPreferencePosition and clickPreference look it up to
     * reach the flattened list adapter and to simulate taps.
     */
    private static final String PREF_SCREEN_KEY = "preferenceScreen";
    /**
     * Category keys are only used as the group argument of removePreferenceFromGroup, because a
     * preference can only be removed from the group that holds it.
     */
    private static final String PREF_CATEGORY_INFO = "preferenceCategoryInfo";
    private static final String PREF_CATEGORY_MODE = "preferenceCategoryMode";
    private static final String PREF_CATEGORY_PREFS = "preferenceCategoryPrefs";
    private static final String PREF_CATEGORY_VISUAL = "preferenceCategoryVisual";
    private static final String PREF_CATEGORY_SOCIAL = "preferenceCategorySocial";
    private static final String SOUNDS_CHECKBOX = "soundsCheckBox";
    /**
     * The values of this list are numeric strings that are parsed and stored as an int under
     * "AnimationsAndSounds", default 1.
     */
    public static final String ANIMATIONS_AND_SOUNDS_PREF = "animationsAndSoundsPref";
    private static final String TAP_MOVE_CHECKBOX = "tapMoveCheckBox";
    private static final String BACKUNDO_CHECKBOX = "backundoCheckBox";
    public static final String DRAW_THREE_CHECKBOX = "drawThreeCheckBox";
    private static final String TIME_MOVES_CHECKBOX = "timeMovesCheckBox";
    private static final String RIGHT_HAND_CHECKBOX = "rightHandCheckBox";
    public static final String AUTO_HINTS_CHECKBOX = "autoHintsCheckBox";
    public static final String FULLSCREEN_CHECKBOX = "fullscreenCheckBox";
    /**
     * Values of the fullscreen list used on immersive-capable devices: "0" turns fullscreen off,
     * "1" turns on fullscreen plus immersive, "2" turns on fullscreen without immersive. For
     * example, "2" gives fullscreen=true and immersive=false in the listener.
     */
    public static final String FULLSCREEN_LIST = "fullscreenList";
    public static final String FULLSCREEN_LIST_OFF = "0";
    public static final String FULLSCREEN_LIST_ON = "1";
    public static final String FULLSCREEN_LIST_HIDE_STATUS_ONLY = "2";
    private static final String CONGRATS_CHECKBOX = "congratsCheckBox";
    private static final String CUMULATIVE_CHECKBOX = "cumulativeCheckBox";
    public static final String BACKGROUND_PREF = "bgPref";
    public static final String CARDBACK_PREF = "cbPref";
    private static final String CARDFACE_PREF = "cfPref";
    private static final String ALIAS_PREF = "aliasPref";
    private static final String ORIENTATION_PREF = "orPref";
    private static final String SCORE_PREF = "scorePref";
    private static final String STATS_SCREEN = "statsScreen";
    private static final String GAMING_SCREEN = "gamingScreen";
    private static final String RULES_PREF = "rulesPref";
    private static final String FACEBOOK_PREF = "facebookPref";
    private static final String TWITTER_PREF = "twitterPref";
    private static final String FAQ_PREF = "faqPref";
    private static final String PRIVACY_PREF = "privacyPref";
    private static final String COPYRIGHT_PREF = "copyrightPref";
    private static final String SUPPORT_EMAIL_PREF = "supportPref";
    private static final String TELL_FRIEND_PREF = "tellFriendPref";
    private static final String WHATS_NEW_PREF = "whatsNewPref";
    public static final String TEMP_PHOTO_FILE_CB = "/customCB.png";
    /**
     * Request codes for the image picker. onActivityResult switches on the literals 0 and 1, so
     * these values must match those cases.
     */
    public static final int REQ_CODE_PICK_IMAGE_BG = 0;
    public static final int REQ_CODE_PICK_IMAGE_CB = 1;
    
    /**
     * Pending scroll target and tap target, set through the static setters before the screen is
     * created. They are consumed at the end of onCreate and reset to null there, so each request
     * runs only once.
     */
    private static String preferenceToAutoScrollTo = null;
    private static String preferenceToAutoClick = null;
    
    /**
     * Points to the live screen from onCreate until onDestroy; it is null at all other times.
     */
    public static Preferences instance;
    /**
     * Opened in onCreate. The save helpers and getSupportInfoMap read it, so they depend on
     * onCreate having run; before that, the save helpers silently do nothing because their
     * exceptions are caught.
     */
    public static SharedPreferences settings;
    /**
     * Request code of an image picker started by getImage that has not yet returned. finish() uses
     * it to close the picker, and onActivityResult clears it.
     */
    private Integer waitingOnRequestCode = null;
    
    /**
     * One-shot flag. onResume shows the crop-failure dialog when it is set, and
     * displayCropFailedDialog resets it.
     */
    public static boolean showCropFailedMessage = false;
    
    /**
     * One-shot flags. onResume reopens the background or card-back list when one is set, and
     * clears it first.
     */
    public static boolean openBackgroundList = false;
	public static boolean openCardBackList= false;
    
	private static final String ADMOB_BANNER_UNIT_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
	/**
	 * Means both "show the Vegas prompt at the next resume" and "the prompt is currently open".
	 * showVegasCumulativeScorePrompt will not open a second box while it is true, and
	 * onBackPressed is blocked while it is true and the box exists.
	 */
	public static boolean openVegasCumulativePrompt = false;
	private MessageBox vegasCumulativeMessageBox;
	
    /**
     * Builds the in-house banner list handed to the banner ad manager. Each entry has an image
     * base name with three sizes, a target package, and a click link whose %s is filled with the
     * device id. When STORE is 1 the list has two entries plus one jigsaw entry with an empty
     * link; otherwise it has five entries with links.
     */
    private List<SFLBannerAdManager.InternalBannerAdInfo> getInternalBannerAdInfoList()
	{
		List<SFLBannerAdManager.InternalBannerAdInfo> internalBannerAdInfoList = new ArrayList<SFLBannerAdManager.InternalBannerAdInfo>();
	
		//                                                                                             +--> Kochava Campaign Link
		//                                                                                             |
		//                                                                                             V
		internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_spider_", 320, 640, 1280),"com.cyreno.spider", 
								"https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_SPIDER_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
		//                                                                                             +--> Kochava Campaign Link
		//                                                                                             |
		//                                                                                             V
		internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_freecell_", 320, 640, 1280),"com.cyreno.freecell", 
								"https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_FREECELL_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
		// The store value chooses which package set is advertised.
		if (Solitaire.STORE != 1)
		{
			//                                                                                             +--> Kochava Campaign Link
			//                                                                                             |
			//                                                                                             V
			internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_jigsaw_", 320, 640, 1280),"com.criticalhitsoftware.jigsawpuzzle", 
									"https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_JIGSAW_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
			//                                                                                             +--> Kochava Campaign Link
			//                                                                                             |
			//                                                                                             V
			internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_tripeaks_", 320, 640, 1280),"com.cyreno.TriPeaksFree", 
									"https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_TRIPEAKS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
			//                                                                                             +--> Kochava Campaign Link
			//                                                                                             |
			//                                                                                             V
			internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_slots_", 320, 640, 1280),"com.cyreno.Slots", 
									"https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_SLOTS_CAMPAIGN_ID&network_id=69&site_id=none-provided&device_id=%s"));
		}
		else
		{
			// An empty link string: this entry carries no tracking URL.
			internalBannerAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_jigsaw_", 320, 640, 1280),"com.criticalhitsoftware.jigsawpuzzle.underground", 
																					  ""));
		}
		
		return(internalBannerAdInfoList);
	}

    /**
     * When the screen leaves the foreground, any open Vegas prompt box is dismissed and dropped.
     * openVegasCumulativePrompt stays true, so onResume shows the prompt again.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onPause()
    {
        super.onPause();
        
        try
        {
        	// Runs before the prompt dismissal; any failure here also skips the dismissal, because
        	// both share one try block.
        	Solitaire.syncSize();
        	
        	if (openVegasCumulativePrompt && vegasCumulativeMessageBox != null)
        	{
        		vegasCumulativeMessageBox.dismiss();
        		vegasCumulativeMessageBox = null;
        	}
        }
        catch(Throwable t) {}
    }
    
    /**
     * At most one deferred action runs per resume, in this priority: crop-failure dialog,
     * background list, card-back list, Vegas prompt. The cross-promo hide and the support badge
     * update run on every resume.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// finish() does not return early, so the rest of onResume still runs while the screen is
    	// closing.
    	if (Solitaire.showTrophyRoomFromStats) finish();
    	
    	if (showCropFailedMessage)
    	{
    		displayCropFailedDialog();
    	}
    	else if (openBackgroundList)
    	{
        	openBackgroundList = false;
        	
        	// Simulates a tap on the background list so its choice dialog opens again without user
        	// action.
        	try { clickPreference(BACKGROUND_PREF); } catch (Throwable t) {}
    	}
        else if (openCardBackList)
        {
    		openCardBackList = false;
    		
    		try { clickPreference(CARDBACK_PREF); } catch (Throwable t) {}
        }
    	else if (openVegasCumulativePrompt)
    	{
    		// The flag is cleared before the delayed call because showVegasCumulativeScorePrompt
    		// returns at once if it is still true. The call then sets it again while the box is
    		// shown.
    		openVegasCumulativePrompt = false;
    		
        	try {
        		// The prompt is posted 500 ms later instead of being shown directly inside
        		// onResume.
        		new Handler().postDelayed(new Runnable()
        		{
        			@Override
        			public void run() 
        			{
        				showVegasCumulativeScorePrompt();
        			}
        		}, 500);
        	}
        	catch (Throwable t){}
    	}
    	
        if (Solitaire.mwview != null && Solitaire.mwview.getCrossPromoTray() != null) 
        {
			// Hides the game view's cross-promo tray 250 ms after resume, only when that tray
			// exists.
			Solitaire.mwview.postDelayed(new Runnable() {
				public void run() {
					MWView.hideCrossPromoTray();
				}
			}, 250);
		}
		// The support badge only applies to the Helpshift entry, so it is refreshed only when
		// Helpshift is enabled.
		if (Solitaire.helpshiftEnabled) {
			badgeSupportButtonIfNeeded();
		}
    }
    
    @Override
    public void onBackPressed()
    {
    	// While the Vegas prompt box is open, back does nothing, so the user has to choose erase
    	// or save.
    	if (!openVegasCumulativePrompt || vegasCumulativeMessageBox == null)
    		super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();        
        // Clears the static pointer so outside code does not reach a destroyed screen.
        instance = null;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes first.
        // Failure is ignored and leaves the title bar in place.
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable t) {}
    	
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE); 
        
        // The theme is applied before super.onCreate so the activity's views are built with it.
        setTheme(R.style.ThemeSettings);
        
        super.onCreate(savedInstanceState);
        
        instance = this;

        // Mode 0 is private to the app. These are the settings every listener below writes to.
        settings = getSharedPreferences("MWSolitaire", 0);
        
        // The preferences are inflated first. The toolbar layout set next supplies the list
        // (android.R.id.list) that PreferenceActivity fills, plus the done button and the banner
        // container.
        addPreferencesFromResource(R.layout.preferences);
        
        setContentView(R.layout.toolbar);
        
        // Installs the app listener only if none is set yet, so an existing one is never replaced.
        if (SFLApp.getListener() == null) {
			SFLApp.setListener(new SFLAppListener());
		}
		
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
		// The banner is added into the toolbar layout, using the in-house list as its fallback
		// set.
		SFLBannerAdManager.instance().addBannerAd(this, rootLayout, ADMOB_BANNER_UNIT_ID, getInternalBannerAdInfoList());
        rootLayout.setBackgroundColor(Color.rgb(0x01, 0x15, 0x1c));
        
        // Kept because the gaming entry, which is not in a category, is removed from the root
        // screen itself.
        final PreferenceScreen p = (PreferenceScreen) findPreference(PREF_SCREEN_KEY);
        
        final Preference soundCheck = findPreference(SOUNDS_CHECKBOX);
        // Click listeners run after the checkbox has toggled, so isChecked() already holds the new
        // value. The same holds for every checkbox listener below.
        soundCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// save the state of the sounds check box
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("Sounds", cb.isChecked());
            	
            	try
                {
                	// Click sounds on the list and the done button follow MWView.sounds, read
                	// after saveBooleanSetting has called Solitaire.newSettings. This only happens
                	// while the game view exists.
                	if (Solitaire.mwview != null)
                	{
                		ListView preferenceListView = (ListView) findViewById(android.R.id.list);
                		preferenceListView.setSoundEffectsEnabled(MWView.sounds);
                		Button doneButton = (Button) findViewById(R.id.settings_done);
                		doneButton.setSoundEffectsEnabled(MWView.sounds);
                	}
                }
                catch (Throwable t){}
            	
        		// Returning true marks the click as handled.
        		return true;
            }
        });
        
        final Preference animationsAndSounds = findPreference(ANIMATIONS_AND_SOUNDS_PREF);
        // A ListPreference passes its new value as a String. It is parsed and compared with the
        // stored int, default 1, and saved only when it differs. Returning true lets the list keep
        // its own selection as well.
        animationsAndSounds.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
        		final int oldSetting = settings.getInt("AnimationsAndSounds", 1);
        		final int newSetting = Integer.parseInt((String)newValue);
            	
            	if ( oldSetting != newSetting )
            	{
                	saveIntSetting("AnimationsAndSounds", newSetting);
            	}
            	
        		return true;
            }
        });
        
        final Preference tapCheck = findPreference(TAP_MOVE_CHECKBOX);
        tapCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// save the state of the tap check box
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("TapMove", cb.isChecked());
        		return true;
            }
        });
        
        final Preference backundoCheck = findPreference(BACKUNDO_CHECKBOX);
        backundoCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// save the state of the back undo check box
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("BackUndo", cb.isChecked());
        		return true;
            }
        });
        
        final Preference rightHandCheck = findPreference(RIGHT_HAND_CHECKBOX);
        rightHandCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// save the state of the right hand check box
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("RightHand", cb.isChecked());
        		return true;
            }
        });
        
        final Preference fullscreenCheck = findPreference(FULLSCREEN_CHECKBOX);
        final Preference fullScreenList = findPreference(FULLSCREEN_LIST);
        // Only one of the two fullscreen controls stays visible. Immersive-capable devices get the
        // three-way list; others get the plain checkbox.
        if (Shared.isImmersiveModeNeeded(this))
        {
        	removePreferenceFromGroup(fullscreenCheck, PREF_CATEGORY_VISUAL);
        	
        	fullScreenList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        	{
	        	public boolean onPreferenceChange(Preference preference, Object newValue)
	            {
	            	// Trace: "0" gives (false, false), "1" gives (true, true), "2" gives (true,
	            	// false).
	            	boolean fullscreen = !FULLSCREEN_LIST_OFF.equals(newValue.toString());
	            	boolean fullscreenImmersive = FULLSCREEN_LIST_ON.equals(newValue.toString());
	            	
	            	saveFullscreenSetting(fullscreen, fullscreenImmersive);
	        		return true;
	            }
        	});
        }
        else
        {
        	removePreferenceFromGroup(fullScreenList, PREF_CATEGORY_VISUAL);
        	
        	fullscreenCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        	{
	        	public boolean onPreferenceClick(Preference preference)
	            {
	            	CheckBoxPreference cb = (CheckBoxPreference)preference;
	            	// The checkbox path never turns on immersive mode.
	            	saveFullscreenSetting(cb.isChecked(), false);
	        		return true;
	            }
        	});
        }
        
        // congrats alert - basically if this device is medium dpi or greater, we can show congrats alerts
        CheckBoxPreference congratsCheck = (CheckBoxPreference)findPreference(CONGRATS_CHECKBOX);
        // The display density decides whether the congrats option is offered. At low dpi or below
        // it is disabled and removed from its category.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
        {
            congratsCheck.setEnabled(false);
            removePreferenceFromGroup(congratsCheck, PREF_CATEGORY_PREFS);
        }
        
    	// The checkbox shows the inverse of Solitaire.congratsOff. It is set even when the
    	// checkbox was removed above.
    	if (Solitaire.congratsOff)
    		congratsCheck.setChecked(false);
    	else
    		congratsCheck.setChecked(true);
    	
        congratsCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// set the state so we can prevent congrats message from popping up
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	// The stored "Congrats" flag is inverted: true means the message is turned off.
            	// The in-memory flag is updated directly as well.
            	saveBooleanSetting("Congrats", !cb.isChecked());
            	Solitaire.congratsOff = !cb.isChecked();
        		return true;
            }
        });
                
        Preference drawThreeCheck = findPreference(DRAW_THREE_CHECKBOX);
        drawThreeCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	// save the state of the draw 3 check
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	
            	try
            	{
            		// During a multiplayer game the draw mode is locked. The toggle is undone, a
            		// toast shown, and nothing saved. If the multiplayer check throws, the code
            		// falls through and saves normally.
            		if (Solitaire.isMultiplayer())
            		{
                		// the draw mode cannot change during a multiplayer game, so revert the check
            			Toast t = Toast.makeText(getApplicationContext(), R.string.multi_nodraw3change, Toast.LENGTH_SHORT);
            			t.setGravity(Gravity.TOP, 0, 0);
            			t.show();
                		cb.setChecked(cb.isChecked() ? false : true);
                		return true;
            		}
            	}
            	catch (Throwable t){}
            	
            	saveBooleanSetting("DrawThree", cb.isChecked());
        		return true;
            }
        });
        
        
        Preference cumulativeCheck = findPreference(CUMULATIVE_CHECKBOX);
        cumulativeCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	
            	// Unchecking does not save anything here. The prompt's erase and save buttons
            	// write "VegasCumulative"=false. Checking restores the kept score and saves true
            	// at once.
            	if (!cb.isChecked())
            	{
            		showVegasCumulativeScorePrompt();
            	}
            	else
            	{
            		if (Solitaire.mwview != null) Solitaire.mwview.restoreVegasCumulativeScore();
            		saveBooleanSetting("VegasCumulative", true);
            	}
            	
        		return true;
            }
        });
        
        Preference timeMovesCheck = findPreference(TIME_MOVES_CHECKBOX);
        timeMovesCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("TimeMoves", cb.isChecked());
            	
            	// The time and move labels are redrawn right away to match the new setting.
            	Solitaire.refreshLabels();
            	
        		return true;
            }
        });
        
        // toggle the auto hint preference
        Preference autoHintsCheck = findPreference(AUTO_HINTS_CHECKBOX);
        autoHintsCheck.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
            {
            	CheckBoxPreference cb = (CheckBoxPreference)preference;
            	saveBooleanSetting("AutoHints", cb.isChecked());
        		return true;
            }
        });
        
        Preference bgList = findPreference(BACKGROUND_PREF);
        // List values are 1-based; subtracting 1 and clamping at 0 gives the stored index. For
        // example, "4" gives 3, which opens the picker instead of saving. If parsing fails, the
        // stored index is kept and nothing is written.
        bgList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
            	boolean handled = false;
            	
        		int backgroundIndex = settings.getInt("Background",0);
        		int newBackground = backgroundIndex;
        			
        		try
        		{
        			newBackground = Math.max(0, Integer.parseInt(newValue.toString()) - 1);
        		}
        		catch (Throwable t) {}
        		
        		if ( newBackground == 3) // select image from phone
        		{
        			// Returning false here rejects the list change, so the shown choice stays the
        			// same while the picker is open. onActivityResult reopens the list if the pick
        			// is cancelled.
        			getImage(REQ_CODE_PICK_IMAGE_BG);
        		}
        		else
        		{
        			if ( newBackground != backgroundIndex || newBackground == 3 )
        				saveIntSetting("Background", newBackground);
        			
        			handled = true;
        		}
        		
        		return handled;
            }
        });
        
        Preference cbList = findPreference(CARDBACK_PREF);
        // Values below 999 map to index val-1; for example, "5" is stored as 4. The value 999
        // opens the image picker and rejects the list change. Values above 999 keep the current
        // index but are accepted.
        cbList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
            	boolean handled = false;
            	
        		int cardBackIndex = settings.getInt("CardBacks",0);
        		int newCardBack = cardBackIndex;
        		
        		int val = 0;
        		
        		try
        		{
        			val = Integer.parseInt(newValue.toString());
        		}
        		catch (Throwable t) {}
        		
        		if (val < 999) newCardBack = val - 1;
        		else if (val == 999) // 999 - select image from phone
        		{
        			getImage(REQ_CODE_PICK_IMAGE_CB);
        			return handled;
        		}
        		
        		if (newCardBack != cardBackIndex) saveIntSetting("CardBacks", newCardBack);
        		
        		handled = true;
        		
        		return handled;
            }
        });
        
        ImageListPreference cfList = (ImageListPreference)findPreference(CARDFACE_PREF);
    	// The card-face list is only offered when Solitaire.settings already holds "cfValue".
    	// Otherwise it is disabled and removed, although the listener below is still attached.
    	if (Solitaire.settings != null && Solitaire.settings.contains("cfValue")) {
	        
	        cfList.setValue(Solitaire.settings.getString("cfValue", "STD_BOLD"));
    	}
    	else
    	{
    		cfList.setEnabled(false);
    		removePreferenceFromGroup(cfList, PREF_CATEGORY_VISUAL);
    	}
        
        cfList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            
        	public boolean onPreferenceChange(Preference preference, Object newValue)
            {
        		String value = (String)newValue;
        		String oldValue = Solitaire.settings.getString("cfValue", "STD_BOLD");
        		
        		if (!oldValue.equals(value))
        		{
        			// After the face changes, each of the 52 cards reloads its images in its own
        			// try, so one failing card does not stop the rest. The game then reloads its
        			// settings.
        			Solitaire.setCardFace(value, true);
        			
	                for (int i=0; i<52; i++)
        			{
        				try { Solitaire.mwview.deck.cards[i].updateCardImages(); }
        					catch (Throwable t) {}
        			}
	                
	                try { Solitaire.newSettings(); } catch (Throwable t) { }
        		}
        		
				return true;
            }
        });
        
    	Preference orList = findPreference(ORIENTATION_PREF);
    	// List values "1", "2" and "3" are stored as 0 (auto), 1 (portrait) and 2 (landscape). Any
    	// other value keeps the stored index. getSupportInfoMap uses this index into its
    	// three-name array.
    	orList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
        		int orientationIndex = settings.getInt("Orientation",0);
        		int newOrientation = orientationIndex;
        		
        		if ( newValue.toString().equals("1")) // auto
        			newOrientation = 0;
        		else if ( newValue.toString().equals("2")) // portrait
        			newOrientation = 1;
        		else if ( newValue.toString().equals("3")) // landscape
        			newOrientation = 2;
        		
        		if (newOrientation != orientationIndex) saveIntSetting("Orientation", newOrientation);
        		
        		return true;
            }
        });
    	
    	// remove orientation setting on small screens
    	try
    	{
	    	// Small screens lose the orientation choice entirely.
	    	if (Solitaire.smallScreen)
	    		removePreferenceFromGroup(orList, PREF_CATEGORY_PREFS);
    	}
    	catch (Throwable t) {}
    	
        Preference scoreList = findPreference(SCORE_PREF);
        // Same mapping scheme: "1", "2" and "3" become 0 (none), 1 (standard) and 2 (Vegas), with
        // 1 as the default. getSupportInfoMap indexes its score names with this value.
        scoreList.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
        		int scoreIndex = settings.getInt("Score",1);
        		int newScore = scoreIndex;
        		
        		if ( newValue.toString().equals("1")) // none
        			newScore = 0;
        		else if ( newValue.toString().equals("2")) // standard
        			newScore = 1;
        		else if ( newValue.toString().equals("3")) // vegas
        			newScore = 2;
        		
        		if (newScore != scoreIndex) saveIntSetting("Score", newScore);
        		
                return true;
            }
        });
        
        Preference statsView = findPreference(STATS_SCREEN);
        statsView.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference)
            {
            	Intent statsActivity = new Intent(getBaseContext(), Statistics.class);
            	startActivity(statsActivity);
            	
                return true;
            }
        });
        
        Preference gamingView = findPreference(GAMING_SCREEN);
        gamingView.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference)
            {
            	try
            	{
            		// The screen opens nothing itself. It records "ShowGaming" in the game's
            		// settings and closes.
            		Solitaire.settings.edit().putBoolean("ShowGaming", true).apply();
            	}
            	catch (Throwable t) {}
            	
            	finish();
            	
                return true;
            }
        });
        // The gaming entry is dropped when play services are missing, or are neither available nor
        // available after an update.
        if (Solitaire.playServices == null || !(Solitaire.playServices.isAvailable() || Solitaire.playServices.isAvailableWithUpdate()))
        	p.removePreference(gamingView);
        else try
        {
        	Drawable d = Shared.getDrawableFromID(SFLApp.getContext(), R.drawable.gamingtool100);
        	Bitmap icon = Shared.getBitmapFromID(R.drawable.gamingtool100, 0, 0);
        	// When not signed in, the icon is drawn through a zero-saturation colour matrix onto a
        	// new ARGB bitmap of the same size, giving a grey copy of it.
        	if (!Solitaire.playServices.isConnected())
        	{
        		ColorMatrix cm = new ColorMatrix();
        		cm.setSaturation(0.0f);
        		d.setColorFilter(new ColorMatrixColorFilter(cm));
        		Bitmap grey = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        		Paint paint = new Paint();
        		paint.setColorFilter(new ColorMatrixColorFilter(cm));
        		new Canvas(grey).drawBitmap(icon, 0, 0, paint);
        		icon = grey;
        	}
        	((PreferenceWithIcon)gamingView).setIconBitmap(icon);
        	d.clearColorFilter();
        }
        catch (Throwable t) {}

        Preference rulesView = findPreference(RULES_PREF);
        rulesView.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference)
            {
            	Intent rulesActivity = new Intent(getBaseContext(), Rules.class);
            	startActivity(rulesActivity);
            	
                return true;
            }
        });
        
        Preference aliasView = findPreference(ALIAS_PREF);
        aliasView.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference)
            {
            	// The static flag is set before the start, so AliasConfig can tell it was opened
            	// from settings.
            	AliasConfig.fromSettings = true;
            	
            	Intent aliasActivity = new Intent(getBaseContext(), AliasConfig.class);
            	startActivity(aliasActivity);

                return true;
            }
        });
        
        Preference webViewFB = findPreference(FACEBOOK_PREF);
		webViewFB.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Start failures, for example when no app can handle the view intent, are caught
				// so the tap does nothing instead of crashing.
				try {
			 		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://m.facebook.com/cardstudio#!/cardstudio?view=info"));
			 		startActivity(browserIntent);
				} catch (Throwable t) {}
				return true;
			}
		});
		
		Preference webViewTwit = findPreference(TWITTER_PREF);
		webViewTwit.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		 		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://mobile.twitter.com/CardStudio"));
		 		try { startActivity(browserIntent); } catch (Throwable t) {}
				return true;
			}
		});
		
		Preference webViewFAQ = findPreference(FAQ_PREF);
		webViewFAQ.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		 		// The in-app web activity receives the page to load through the "website" extra.
		 		Intent webActivity = new Intent(getBaseContext(), MobilityWeb.class);
		        webActivity.putExtra("website", "http://www.cardstudio.example/FAQ.php?CategoryID=3&DeviceID=3&FromApp=true");
		        try { startActivity(webActivity); } catch (Throwable t) {}
				return true;
			}
		});
		
		Preference webViewPriv = findPreference(PRIVACY_PREF);
		webViewPriv.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		 		Intent webActivity = new Intent(getBaseContext(), MobilityWeb.class);
		        webActivity.putExtra("website", "http://www.cardstudio.example/androideulaprivacy.php");
		        try { startActivity(webActivity); } catch (Throwable t) {}
				return true;
			}
		});
		
		Context context = getApplicationContext();
		Preference webView = findPreference(COPYRIGHT_PREF);
		// The summary shows the version name from getAppVersion, or "0" when it cannot be read.
		String sum = context.getString(R.string.solitairevers) + " " + getAppVersion();
		webView.setSummary(sum);
		webView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent webActivity = new Intent(getBaseContext(), MobilityWeb.class);
		        
				// The store value chooses which home page the entry opens.
				if (Solitaire.STORE == 1)
					webActivity.putExtra("website", "http://www.cardstudio.example/amazonApps/amazonAppStore.php");
				else webActivity.putExtra("website", "http://www.cardstudio.example");
		        
				try { startActivity(webActivity); } catch (Throwable t) {}
				return true;
			}
		});
		
		final Button doneButton = (Button) findViewById(R.id.settings_done);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		
        PreferenceWithIcon support = (PreferenceWithIcon)findPreference(SUPPORT_EMAIL_PREF);
        if (Solitaire.helpshiftEnabled)
        {
        	support.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        	{
    			public boolean onPreferenceClick(Preference preference) 
    			{
    				// The Helpshift FAQ screen does not require an email. It gets the support map
    				// without the fields excluded for Helpshift, plus the tags from
    				// getHelpshiftTags.
    				ApiConfig.Builder configBuilder = new ApiConfig.Builder();
    				configBuilder.setRequireEmail(false);
    				Metadata metadata = new Metadata(getSupportInfoMap(true), getHelpshiftTags());
    				
    				configBuilder.setCustomMetadata(metadata);
    				
    				Support.showFAQs(Preferences.this, configBuilder.build());
    				
    				Solitaire.logEvent("Support_Click", true);
    				
    				return true;
    			}
    		});
        	
        	// The long-press action is reached through the list's long-click relay set up later in
        	// onCreate, which sends plain email support.
        	support.setLongPressAction(new Runnable()
        	{
				@Override
				public void run() 
				{
					sendSupportEmail();
				}
        	});
        	
        	// When support replies are waiting, the list is scrolled to the support entry once
        	// onCreate finishes.
        	if (Solitaire.getCustomerSupportRepliesCount() > 0) setAutoScrollToPreference(SUPPORT_EMAIL_PREF);
        }
        else
        {
	        // Without Helpshift the same entry becomes a plain email link, with its title and
	        // summary replaced.
	        support.setTitle(R.string.supportEmail);
			support.setSummary(R.string.supportEmailAddress);
			
			support.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Solitaire.logEvent("Support_Click", true);
					
					sendSupportEmail();
					
					return true;
				}
			});
        }
        
        Preference friendEmail = findPreference(TELL_FRIEND_PREF);
        friendEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// These fields are shared with sendSupportEmail and are overwritten on each use.
				subjectText = getString(R.string.friendEmailSubject);
				sendMail = getString(R.string.tellFriend);
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				final String bodyText;
				// The shared link in the body depends on the store value. In both cases it is
				// formatted into the friendEmailBody string along with the app name.
				if (Solitaire.STORE == 1)
					bodyText = getString(R.string.friendEmailBody, getString(R.string.app_name), "http://cardstudio.example/amazonApps/solitaire.php ");
				else bodyText = getString(R.string.friendEmailBody, getString(R.string.app_name), getString(R.string.webAddress) + " ");;
				emailIntent.setType("text/plain");
				// An empty recipient array leaves the addressee for the user to fill in.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);

				// The achievement is unlocked when the share is prepared, before the chooser is
				// shown, and whether or not it is sent.
				if (Solitaire.playServices != null)
					Solitaire.playServices.unlockAchievement(R.string.achievement_shoutitout);
					
				try { 
					// The share counter and the process-kill timeout factor are set just before
					// leaving for the chooser.
					Solitaire.tafs++;
					Solitaire.setProcessKillTempTimeoutFactor(3);
					startActivity(Intent.createChooser(emailIntent, sendMail)); 
				} 
				catch (Throwable t) { }
				
				return true;
			}
		});
        
        Preference whatsNewPref = findPreference(WHATS_NEW_PREF);
        final Preferences preferences = this;
        whatsNewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) 
			{
				try {
					
					// The force-show flag is stored before the screen closes, and the game view is
					// asked to show the message 50 ms later.
					SFLApp.getSharedPreferences().edit().putBoolean("whatsnew-forceShow", true).apply();
					
					((Activity)preferences).finish();
					
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							if (Solitaire.mwview != null)
								Solitaire.mwview.showWhatsNewMessage(true);
						}
					}, 50);
				}
				catch (Throwable t) {}
				
				return true;
			}
		});
		
        try
        {
      		// Click sounds on the list and the done button start out matching the current sound
      		// setting.
      		ListView preferenceListView = (ListView) findViewById(android.R.id.list);
      		preferenceListView.setSoundEffectsEnabled(MWView.sounds);
      		doneButton.setSoundEffectsEnabled(MWView.sounds);
        }
        catch (Throwable t){}
        
    	try {
    		ListView listView = getListView();
    		// PreferenceActivity has no per-item long-press, so long clicks on the list are
    		// forwarded to any item that is itself an OnLongClickListener. Returning false for
    		// other items leaves the list's default handling.
    		listView.setOnItemLongClickListener(new OnItemLongClickListener() { 
    			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
    				ListView listView = (ListView) parent; 
    				ListAdapter listAdapter = listView.getAdapter();
    				
    				Object obj = listAdapter.getItem(position);
    				
    				boolean onLongClick = false;
    				
    				if (obj != null && obj instanceof OnLongClickListener)
    				{
    					OnLongClickListener longListener = (OnLongClickListener)obj;
    					onLongClick = longListener.onLongClick(view);
    				}
    				
    				
    				return onLongClick;
    			} 
    		});
    	}
    	catch (Throwable t) {}
        
    	// An empty or null key means nothing is pending. After use, both keys are cleared so the
    	// scroll happens only for this creation.
    	if (preferenceToAutoScrollTo != null && !preferenceToAutoScrollTo.equals(""))
		{
			autoScrollThroughSettings(preferenceToAutoScrollTo, preferenceToAutoClick);
			preferenceToAutoScrollTo = null;
			preferenceToAutoClick = null;
		}
	}
    
    
    /***************************************************************************************************************************
     * saveSetting - Save the current setting to the app settings preferences...
     ***************************************************************************************************************************
    */
    private void saveBooleanSetting(String settingString, boolean newValue) {

        try
        {
        	// commit() writes synchronously, so the value is on disk before newSettings makes the
        	// game reload. Any failure, including settings still being null, is swallowed and
        	// nothing is saved.
        	settings.edit().putBoolean(settingString, newValue).commit();
            // tell the current game that the settings have changed, need to re-load them
            Solitaire.newSettings();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Same commit-then-reload order as saveBooleanSetting, for int values.
     */
    private void saveIntSetting(String settingString, int newValue) {

        try
        {
        	settings.edit().putInt(settingString, newValue).commit();
            // tell the current game that the settings have changed, need to re-load them
            Solitaire.newSettings();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Both flags are committed together, then applied at once to the main app instance. This
     * method has no try, so a failure here reaches the caller.
     */
    private void saveFullscreenSetting(boolean fullscreen, boolean fullscreenImmersive)
    {
    	Editor editor = settings.edit();
    	editor.putBoolean("Fullscreen", fullscreen);
    	editor.putBoolean("FullscreenImmersive", fullscreenImmersive);
    	editor.commit();
    	
    	Shared.setFullscreenModeEnabled(Solitaire.appInstance, fullscreen, fullscreenImmersive);
    }
    
    /**
     * Only scrolls; the tap key is cleared to null.
     */
    public static void setAutoScrollToPreference(String preferenceKey)
	{
    	setAutoScrollAndClickPreferences(preferenceKey, null);
	}
    
    /**
     * Only records the keys. They take effect at the end of the next onCreate of this screen, so
     * call this before the screen is started.
     */
    public static void setAutoScrollAndClickPreferences(String scrollPreferenceKey, String clickPreferenceKey)
	{
		preferenceToAutoScrollTo = scrollPreferenceKey;
		preferenceToAutoClick = clickPreferenceKey;
	}
    
    /**
     * Waits 500 ms for the list to be laid out. It then scrolls toward the last row, bounded so
     * the destination row stays visible, and after another 500 ms simulates a tap on the click
     * target. A key that is not found gives position -1.
     */
    private void autoScrollThroughSettings(final String destinationPreferenceKey, final String clickPreferenceKey)
	{
    	if (destinationPreferenceKey == null || destinationPreferenceKey.equals("")) return;
    	
    	final PreferenceScreen pScreen = (PreferenceScreen) findPreference(PREF_SCREEN_KEY);
		final ListView preferenceListView = (ListView) findViewById(android.R.id.list);
		try
		{  
		    preferenceListView.postDelayed(new Runnable()
		    {
		        @Override
		        public void run()
		        {
		        	try
		        	{
		        		preferenceListView.smoothScrollToPosition(preferenceListView.getAdapter().getCount() - 1, findPreferencePosition(destinationPreferenceKey));
		        		
		        		if (clickPreferenceKey == null || clickPreferenceKey.equals("")) return;
		        		
		        		preferenceListView.postDelayed(new Runnable()
		        		{
		        			public void run() 
		        			{
		        				try
		        	        	{
		        					// onItemClick on the root screen accepts null parent and view
		        					// here and opens the item at that flat position as if tapped.
		        					pScreen.onItemClick(null, null, findPreferencePosition(clickPreferenceKey), 0);
		        	        	}
		        	        	catch (Throwable t){}
		        			}
		        		}, 500);
		        	}
		        	catch (Throwable t){}
		        }
		    }, 500);
		}
		catch (Throwable t)
		{
		    // Only failures while posting are logged here; failures inside the delayed runnables
		    // are swallowed.
		    Log.e("Preferences", "onCreate() -> Smooth Scroll", t);
		}
	}
    
    /**
     * Linear search of the root adapter, which lists categories and their items in one flat
     * sequence, so category headers count toward the position. Returns -1 when the key matches no
     * listed item, for example one removed in onCreate.
     */
    private int findPreferencePosition(String preferenceKey)
	{
		PreferenceScreen pScreen = (PreferenceScreen) findPreference(PREF_SCREEN_KEY);
	    ListAdapter adapter = pScreen.getRootAdapter();
	    
	    Preference preference = findPreference(preferenceKey);
	    int preferencePosition = -1;

	    for (int i = 0; i < adapter.getCount(); i++) 
	    {
	    	if (adapter.getItem(i).equals(preference)) 
	    	{
	    		preferencePosition = i;
	    		break;
	    	}
	    }
	    
	    return (preferencePosition);
	}
    
    /**
     * Turns a key into a flat position and simulates a tap there, for example to reopen a list
     * dialog.
     */
    private void clickPreference(String preferenceKey)
	{
		try { clickPreference(findPreferencePosition(preferenceKey)); } catch (Throwable t) {}
	}

	private void clickPreference(int preferencePosition)
	{
		try
		{
			PreferenceScreen pScreen = (PreferenceScreen) findPreference(PREF_SCREEN_KEY);
			pScreen.onItemClick(null, null, preferencePosition, 0);
		}
		catch (Throwable t){}
	}
    
    
    /****************************************************************************************************************************
     * sendSupportEmail - send an email to support if moused up on the email submission line
     ***************************************************************************************************************************
    */
    private String subjectText, supportEmails, sendMail, problemText;
    
    
    
    private void sendSupportEmail()
    {
		// The recipient, subject, chooser title and body prefix come from string resources. The
		// diagnostic text is appended to the body.
		supportEmails = getString(R.string.supportEmailAddress);
		subjectText = getString(R.string.supportSubject);
		sendMail = getString(R.string.sendEmail);
		problemText = getString(R.string.emailProblem);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmails});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, problemText + getSupportInfoString());
		
		try { 
			// The timeout factor is set just before the app hands control to the mail chooser.
			Solitaire.setProcessKillTempTimeoutFactor(3);
			startActivity(Intent.createChooser(emailIntent, sendMail)); 
		} 
		catch (Throwable t) {  }
    }
    
    
    /****************************************************************************************************************************
     * getSupportInfoString - create a string of information on the current install for diagnostic purposes
     ***************************************************************************************************************************
    */ 
    private String getSupportInfoString()
    {
    	// Builds a divider and a header, then one "key=value" line per entry, sorted by key, from
    	// the full support map (sendingToHelpshift=false). For example, one line reads "DPI=480".
    	StringBuffer supportInfoString = new StringBuffer();
    	
    	supportInfoString.append("\n--------------------------------------------------------------\n\n");
        supportInfoString.append(getString(R.string.emailSupportYou) + "\n\n");
        
        HashMap<String, Object> supportInfo = getSupportInfoMap(false);

        List<String> keys = new ArrayList<String>(supportInfo.keySet());
        Collections.sort(keys);

        for (int i=0; i<keys.size(); i++)
        {
        	if (supportInfo.containsKey(keys.get(i)))
        		supportInfoString.append(keys.get(i) + "=" + supportInfo.get(keys.get(i)) + "\n");
        }
        
        return (supportInfoString.toString());
    }
    
    
    /****************************************************************************************************************************
     * getSupportInfoMap - create a map of key-value pairs of information on the current install for diagnostic purposes
     ***************************************************************************************************************************
    */
    private HashMap<String, Object> getSupportInfoMap(boolean sendingToHelpshift)
    {
    	HashMap<String, Object> supportInfo = new HashMap<String, Object>();
    	
    	// the version name of the app
    	try
    	{
    		if (!sendingToHelpshift)
    		{
	    		PackageManager manager = this.getPackageManager();
	    		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	    		supportInfo.put("Version Name", info.versionName);
    		}
    	}
    	catch (Throwable t) { supportInfo.put("versionName", "unknown"); }
    	
    	// install time
    	supportInfo.put("Install Date", settings.getLong("NewInstallTimestamp", 0));
    	
    	try
    	{
    		// the version of the android os on the device
    		
    		if (!sendingToHelpshift)
    			supportInfo.put("Android Version", android.os.Build.VERSION.RELEASE);
    		
    		supportInfo.put("Android SDK", Build.VERSION.SDK_INT);
    		
    		supportInfo.put("IDFA", Solitaire.getDeviceAdvertisingID());
    		
    		// the country code
    		supportInfo.put("Country Code", Shared.getCountryCode(getBaseContext()));
    		
    		DisplayMetrics metrics = new DisplayMetrics();
    		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		int dpi = metrics.densityDpi;
    		int width = Solitaire.calculateWidth();
    		int height = Solitaire.calculateHeight();
    		double density = Solitaire.calculateDensity();
    		// swap width and height if necessary
    		if (width > height)
    		{
    			int temp = width;
    			width = height;
    			height = temp;
    		}
    		double inches = Solitaire.calculateScreenDiagonal();
    		// screen layout density and size
    		supportInfo.put("Screen Resolution", width + " x " + height);
    		supportInfo.put("DPI", dpi);
    		// Size and density are formatted to two decimals in the translation locale.
    		supportInfo.put("Screen Size", String.format(SFLApp.getTranslationLocale(), "%.2f", inches));
    		supportInfo.put("Density", String.format(SFLApp.getTranslationLocale(), "%.2f", density));
    		supportInfo.put("Manufacturer", Build.MANUFACTURER);
    		supportInfo.put("Brand", Build.BRAND);
    		supportInfo.put("Device", Build.DEVICE);
    		
    		supportInfo.put("Don't Keep Activities", Solitaire.isDontKeepActivitiesOptionSet(this) ? "On" : "Off");
    		
    		// device info
    		if (!sendingToHelpshift) supportInfo.put("Model", Build.MODEL);
    	}
    	catch (Throwable t) {}
    	
    	try
    	{
    		String googlePlaySetting; // the value will be one of: Unknown, Unavailable, Logged In, Logged Out
    		if (Solitaire.playServices == null)
    			googlePlaySetting = "Unknown";
    		else if (!Solitaire.playServices.isAvailable())
    			googlePlaySetting = "Unavailable";
    		else if (Solitaire.playServices.isConnected())
    			googlePlaySetting = "Logged In";
    		else
    			googlePlaySetting = "Logged Out";
    		
    		supportInfo.put("Google Play Games", googlePlaySetting);
    		
    		// game preferences
    		supportInfo.put("Sounds", settings.getBoolean("Sounds", true) ? "On" : "Off");
    		
    		// Stored value 1 is reported as "Many"; any other value as "Few".
    		boolean animsMany = (settings.getInt("AnimationsAndSounds", 1) == 1) ? true : false;
    		supportInfo.put("Animations and Sounds", animsMany ? "Many" : "Few");
    		
    		String[] orientStrings = new String[] {"Auto", "Portrait", "Landscape"};
    		// An out-of-range stored index throws here, and the catch then drops every later
    		// preference in this block.
    		supportInfo.put("Device Orientation", orientStrings[settings.getInt("Orientation", 0)]);
    		
    		supportInfo.put("Show Congrats", Solitaire.congratsOff ? "Off" : "On");
    		
    		supportInfo.put("Tap To Move", settings.getBoolean("TapMove", true) ? "On" : "Off");
    		
    		supportInfo.put("Auto Hints", settings.getBoolean("AutoHints", true) ? "On" : "Off");
    		
    		supportInfo.put("Fullscreen", settings.getBoolean("Fullscreen", true) ? "On" : "Off");
    		
    		supportInfo.put("Draw", settings.getBoolean("DrawThree", false) ? "Draw 3" : "Draw 1");
    		
    		supportInfo.put("Back Undo", settings.getBoolean("BackUndo", false) ? "On" : "Off");
    		
    		supportInfo.put("Show Time/Moves", settings.getBoolean("TimeMoves", false) ? "On" : "Off");
    		
    		supportInfo.put("Right Handed", settings.getBoolean("RightHand", false) ? "On" : "Off");
    		
    		String[] scoreStrings = new String[] {"None", "Standard", "Vegas"};
    		supportInfo.put("Score", scoreStrings[settings.getInt("Score", 1)]);
    		
    		supportInfo.put("Cumulative", settings.getBoolean("VegasCumulative", false) ? "On" : "Off");
    		
    		// Background index 3 is the custom photo choice, as in the background list listener.
    		supportInfo.put("Custom Background", settings.getInt("Background", 0) == 3 ? "true" : "false");
    		
    		supportInfo.put("Card Back", settings.getInt("CardBacks", 0));
    		
    		supportInfo.put("Card Face", settings.getString("cfValue", "STD_BOLD"));
    		
    		supportInfo.put("Notifications", settings.getBoolean("notificationsEnabled", false) ? "On" : "Off");
    	}
    	catch (Throwable t){}
    	
    	// game stats
    	int totalGames = 0;
    	// Stats depend on the game view. Without it the counts and high scores are 0 and "Current
    	// Game" is empty.
    	if (Solitaire.mwview != null) totalGames = Solitaire.mwview.stats.getTotalGamesPlayed();
    	supportInfo.put("Games Played", totalGames);
    	
    	supportInfo.put("Last Game Played", settings.getString("LastGamePlayedInfo", ""));
    	
    	supportInfo.put("Last Game Score", settings.getInt("LastGamePlayedScore", 0));
    	
    	String currentGame = "";
    	if (Solitaire.mwview != null)
    	{
    		// The current game is reported as "N/A" when over, "Multiplayer", or an optional
    		// "Replay of " prefix followed by "Daily Challenge <id>", "Winning <id>" or "Random".
    		if (Solitaire.mwview.isGameOver())
    			currentGame = "N/A";
    		else if (Solitaire.mwview.isMultiplayer())
    			currentGame += "Multiplayer";
    		else
    		{
	    		if (Solitaire.mwview.replayed) currentGame += "Replay of ";
	    		
	    		if (Solitaire.mwview.deck.isPlayingDailyChallenge()) currentGame += "Daily Challenge " + Solitaire.mwview.deck.getDisplayGid();
	    		else if (Solitaire.mwview.deck.playingAWinner) currentGame += "Winning " + Solitaire.mwview.deck.getDisplayGid();
	    		else currentGame += "Random";
    		}
    	}
    	supportInfo.put("Current Game", currentGame);
    	
    	supportInfo.put("High Score Draw 1 Standard", Solitaire.mwview != null ? Solitaire.mwview.stats.getHighStd1Score() : 0);
    	
    	supportInfo.put("High Score Draw 3 Standard", Solitaire.mwview != null ? Solitaire.mwview.stats.getHighStd3Score() : 0);
    	
    	supportInfo.put("High Score Draw 1 Vegas", Solitaire.mwview != null ? Solitaire.mwview.stats.getHighVegas1Score() : 0);
    	
    	supportInfo.put("High Score Draw 3 Vegas", Solitaire.mwview != null ? Solitaire.mwview.stats.getHighVegas3Score() : 0);
    	
    	// information for the information-hungry devs
    	try
    	{
    		// The store label is derived from STORE, with 1 mapping to the first name.
    		supportInfo.put("Store", Solitaire.STORE == 1 ? "Amazon" : "Google");
    		supportInfo.put("Ad Control Version", "2.5.1");
    		supportInfo.put("Last Ad Networks", Solitaire.appInstance.adControl.getLastAdNets());
			supportInfo.put("Treasure Data UUID", Solitaire.getTreasureDataUUID());
			
			// The literal "null" is reported when no app instance exists to query a session from.
			String sessionId = "null";
			if (Solitaire.appInstance != null)
				sessionId = TreasureData.getSessionId(Solitaire.appInstance);
			
			supportInfo.put("Treasure Data Session", sessionId);
    	}
    	catch (Throwable t) {}
    	
    	return (supportInfo);
    }
    
    /**
     * "android" is always the first tag. "high frequency user" is added at 500 or more games
     * played. "new user" is added when the first install is no more than 7 days old; for example,
     * an install 3 days ago qualifies.
     */
    private String[] getHelpshiftTags()
    {
    	int totalGames = 0;
    	ArrayList<String> tagsList = new ArrayList<String>();
    	
    	tagsList.add("android");
    	
    	if (Solitaire.mwview != null) totalGames =  Solitaire.mwview.stats.getTotalGamesPlayed();
    	
    	if (totalGames >= 500) tagsList.add("high frequency user");
    	
    	try
    	{
    		PackageManager manager = this.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        	
        	Long installDate = info.firstInstallTime;
        	
        	// The package's first install time is used here, not the "NewInstallTimestamp" setting
        	// reported in the support map.
        	if (System.currentTimeMillis() - installDate <= 7 * Shared.MILLIS_IN_A_DAY)
        	{
        		tagsList.add("new user");
        	}
    	}
    	catch (Throwable t) {}
    	
    	String[] helpshiftTags = tagsList.toArray(new String[tagsList.size()]);
    	
    	return (helpshiftTags);
    }
    
    @SuppressWarnings("deprecation")
	private void badgeSupportButtonIfNeeded()
    {
    	// The badge bitmap is set while replies are waiting and cleared with null otherwise, so it
    	// disappears after the replies are read.
    	Preference support = findPreference(SUPPORT_EMAIL_PREF); 
    	
    	try
    	{
    		if (Solitaire.getCustomerSupportRepliesCount() > 0)
    		{
	    		((PreferenceWithIcon)support).setIconBitmap(Shared.getBitmapFromID(R.drawable.img_pref_icon_badge_1, 0, 0));
    		}
    		else
    			((PreferenceWithIcon)support).setIconBitmap(null);
    	}
    	catch (Throwable t) {}
    }


    /*
       ***********************************************************************************************
       * getAppVersion - return the app's version.
       ***********************************************************************************************
    */
    private String getAppVersion() {
        
    	Context context = getApplicationContext();
    	// "0" is returned when the package info cannot be read.
    	String s = "0";
        
    	try { 
    		PackageInfo pi = context.getPackageManager().getPackageInfo("com.cyreno.solitaire", 0); 
    		s = pi.versionName;    		
    	} 
    	catch (Throwable t) {}
    	
    	return s;
    }
    
    @Override
	public void finish()
	{
		// Any picker still open is closed first, so it does not stay on top of the game after
		// settings close.
		if (waitingOnRequestCode != null)
		{
			finishActivity(waitingOnRequestCode);
			waitingOnRequestCode = null;
		}
		
		super.finish();
	}
    
    private void getImage(int responseCode)
    {
    	try
    	{
    		// Asks for one image from shared storage. When the game reports no network on
    		// Honeycomb or later, LOCAL_ONLY limits the picker to images already on the device.
    		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	photoPickerIntent.setType("image/*");
        	
        	if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Solitaire.mwview != null && !Solitaire.mwview.isNetAvail() )
        		photoPickerIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        	
        	// Recorded before the start so finish() can close the picker if settings close first.
        	// If the start throws, the code stays set and a toast explains the failure.
        	waitingOnRequestCode = responseCode;
        	
        	Solitaire.setProcessKillTempTimeoutFactor(3);
    		startActivityForResult(photoPickerIntent, responseCode);
    	}
    	catch (Throwable t)
    	{
    		showToast(R.string.unableselimg);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        
        Log.i("Preferences", "onActivityResult()");
        
        // Any return means the picker is gone, so the pending code is cleared before handling.
        waitingOnRequestCode = null;
        
        switch(requestCode) 
        {
	        case 0: // get image for background
	        {
                if(resultCode == RESULT_OK)
                {
                	// A cancelled or failed pick reopens the background list so the user can
                	// choose again.
                	accessImageAndLaunchCropActivity(imageReturnedIntent, false);
                }
                else try { clickPreference(BACKGROUND_PREF); } catch (Throwable t) {}
                break;
	        }
	        case 1: // get image for card back
	        {
                if(resultCode == RESULT_OK)
                {
                	// Card dimensions come from ImageManager and fall back to 104x145 when
                	// unavailable or not positive.
                	if (imageReturnedIntent != null)
                	{
                		// also provide the cardback overlay id - scaled appropriately
                        int w = 104;
                        int h = 145;
                        
                        try
                        {
                        	w = ImageManager.getCardW();
                        	h = ImageManager.getCardH();
                        }
                        catch (Throwable t) {}
                        
						if (w <= 0 || h <= 0)
						{
							// just set to standard dimensions ratio for now...
							w = 104;
							h = 145;
						}
                        
                		String idName = "cardbackoverlay";
                		
                		// The overlay name suffix follows the card width: 104 or more gives "104",
                		// 72 or more gives "72", 65 or more gives "2x", and narrower cards get no
                		// suffix. For example, w=80 gives "cardbackoverlay72".
                		if (w >= 104) idName += "104";
                		else if (w >= 72) idName += "72";
                		else if (w >= 65) idName += "2x";
                		
                		// getIdentifier returns 0 when no drawable has that name; the id is passed
                		// on as is.
                		int id = getResources().getIdentifier("drawable/" + idName, null, getPackageName());
                    	
                		CropActivity.setCardBackVariables(id, w, h);
                		
                    	accessImageAndLaunchCropActivity(imageReturnedIntent, true);
                    }
                }
                else try { clickPreference(CARDBACK_PREF); } catch (Throwable t) {}
                break;
	        }
        }
    }
    
    /**
     * Hands the picked image URI and crop mode to CropActivity through its static state, set
     * before the activity starts. A null intent does nothing; exceptions show a toast.
     */
    private void accessImageAndLaunchCropActivity(Intent imageReturnedIntent, boolean cropCardBack)
    {
    	try
    	{
    		if (imageReturnedIntent != null)
        	{
        		CropActivity.imageUri = imageReturnedIntent.getData();
        		
        		if (cropCardBack)
        			CropActivity.enableCardBackCropping();
        		else
        			CropActivity.enableBackgroundCropping();
        		
        		Intent cropActivity = new Intent(getBaseContext(), CropActivity.class);
        		startActivity(cropActivity);
        	}
    	}
    	catch (Throwable t)
    	{
    		showToast(R.string.unableselimg);
    	}
    }

	/**
	 * Any failure, such as a key that is not a group or a preference absent from it, is ignored
	 * and leaves the preference visible.
	 */
	private void removePreferenceFromGroup(Preference pref, String group) {
        try
        {
        	// can only remove a preference from a preference group
        	PreferenceGroup pg = (PreferenceGroup)findPreference(group);
        	pg.removePreference(pref);
        }
        catch (Throwable t) {}
    }
    
    /**
     * Opens the erase-or-save box at most once at a time. Both buttons clear the open flag and
     * store "VegasCumulative"=false. They differ only in whether the game view erases or keeps the
     * saved Vegas score.
     */
    private void showVegasCumulativeScorePrompt()
    {
    	if (!openVegasCumulativePrompt)
		{
			openVegasCumulativePrompt = true;
			
			vegasCumulativeMessageBox = new MessageBox();
			vegasCumulativeMessageBox.setMainImage(R.drawable.message_box_solitaire_app_icon);
			vegasCumulativeMessageBox.setTitleText(R.string.cumulative);
			vegasCumulativeMessageBox.setMainText(R.string.message_box_save_vegas_score_text);
			vegasCumulativeMessageBox.setButton1(R.string.message_box_save_vegas_score_erase, new Runnable() {
				public void run() {
					if (Solitaire.mwview != null) Solitaire.mwview.eraseSavedVegasCumulativeScore();
					openVegasCumulativePrompt = false;
					saveBooleanSetting("VegasCumulative", false);
				}
			});
			vegasCumulativeMessageBox.setButton2(R.string.message_box_save_vegas_score_save, new Runnable() {
				public void run() {
					if (Solitaire.mwview != null) Solitaire.mwview.saveVegasCumulativeScore();
					openVegasCumulativePrompt = false;
					saveBooleanSetting("VegasCumulative", false);
				}
			});
			// Red marks the erase button and green the save button.
			vegasCumulativeMessageBox.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
			vegasCumulativeMessageBox.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);
			
			vegasCumulativeMessageBox.show(this);
		}
    }
    
    private void showToast(int stringID)
    {
    	// Long, centred toast built from the string resource id.
    	Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, context.getString(stringID), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
    }
    
    private void displayCropFailedDialog()
    {
    	// The flag is cleared before the dialog is built, so the message appears only once even if
    	// showing the dialog fails.
    	showCropFailedMessage = false;
    	
    	try
    	{
    		new AlertDialog.Builder(this)
    		.setMessage(R.string.cropFailedMessage)
    		.setNeutralButton(R.string.ok, null)
    		.create().show();
    	}
    	catch (Throwable t) {}
    }
}
