package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.Shared;

/**
 * Main game view. It holds the foundations, tableaus and stock, the deck, the chosen background
 * and card back indexes, and the reminder and holiday theme prompts.
 */
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {

    private enum ShuffleType
    {
        RANDOM,
        WINNING,
        DAILY,
        MULTI,
        REPLAY;

        /**
         * Gives display names. RANDOM shares the default branch, so any value without its own case
         * also reads "Random".
         */
        @Override
        public String toString() {
            switch (this) {
                case WINNING:
                    return "Winning";
                case DAILY:
                    return "Daily";
                case MULTI:
                    return "Multi";
                case REPLAY:
                    return "Replay";
                case RANDOM:
                default:
                    return "Random";
            }
        }
    }

    private ViewGroup main;
    private Toolbar toolbar;
    private ImageManager imageManager;

    private Foundation[] foundations;
    private Tableau[] tableaus;
    private Stock stock;

    private CardStack[] allStacks;
    protected Deck deck;

    private int backgroundIndex;
    private int cardBackIndex;

    private AlertDialog askAlert;

    public MWNativeAdsManager nativeAdsManager;

    /**
     * Returns true only when the holiday prompt was shown. Switching on the name needs a non-null
     * string, or it throws NullPointerException.
     */
    private boolean showCurrentHolidayThemeMessage() {
        boolean didShowThemeMsg = false;

        String holidayPrefName = getCurrentHolidayTheme();
        int prefYearValue = 0;
        int bgIndex = 0;
        int cbIndex = 0;

        // A name that matches no case leaves the year value and both indexes at 0.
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

        // The year value is stored before the comparison, so it is recorded even when the theme is
        // already applied and no message appears.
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
        // Dismissing the box also schedules the reminder for the next day.
        mb.setCancelAction(mb.getButton1Action()); // cancelling does the same as "later"

        mb.setButton2(R.string.preview, new Runnable() {
            @Override
            public void run() {
                // Preview cancels only the daily challenge reminder. The "BgCbReminder" is cleared
                // by applyPreviewBackground if the preview is applied.
                PreviewScreen.show(bgIndex, cbIndex);
                // dismiss the daily challenge reminder
                cancelScheduledDailyChallengeReminder();
            }
        });

        mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
        mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);

        mb.show();
    }

    private boolean shouldShowBackgroundCardBackReminderMessage() {
        return isReminderScheduledAndReady("BgCbReminder");
    }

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
     * Any failure, such as the key holding a non-boolean value, counts as not scheduled.
     */
    public boolean isReminderScheduled(String reminderPreferenceName) {
        try {
            return Solitaire.settings.getBoolean(reminderPreferenceName, false);
        }
        catch (Throwable ignored){}
        return false;
    }

    /**
     * The time lives under the reminder name plus "Time". -1 means no time is set. The boxed
     * result is unboxed by callers.
     */
    public Long getScheduledReminderTime(String reminderName) {
        try {
            return Solitaire.settings.getLong(reminderName + "Time", -1L);
        }
        catch (Throwable ignored){}
        return -1L;
    }

    /**
     * Ready only when the flag is set, the time is positive and it is strictly in the past. A
     * cancelled reminder fails on both the flag and the -1 time.
     */
    public boolean isReminderScheduledAndReady(String reminderName) {
        Long scheduledTime = getScheduledReminderTime(reminderName);
        return MWView.this.isReminderScheduled(reminderName) &&
                scheduledTime > 0 &&
                scheduledTime < System.currentTimeMillis();
    }

    public void scheduleFutureReminder(String reminderName, int daysFromNow, boolean startOfDay) {
        try {
            SharedPreferences.Editor e = Solitaire.settings.edit();
            e.putBoolean(reminderName, true);
            // Example: daysFromNow 1 with startOfDay true is the later-button setting.
            e.putLong(reminderName + "Time", Shared.getFutureDayTime(daysFromNow, startOfDay));
            // Flag and time are written together in one commit, so the two keys are never half
            // updated by this method.
            e.commit();
        }
        catch (Throwable ignored) {
            // Don't let any exception crash the app
        }
    }

    public void cancelScheduledReminderMessage(String reminderName) {
        try {
            SharedPreferences.Editor e = Solitaire.settings.edit();
            // Both keys are reset, matching the values isReminderScheduledAndReady treats as not
            // ready.
            e.putBoolean(reminderName, false);
            e.putLong(reminderName + "Time", -1L);
            e.commit();
        }
        catch (Throwable ignored) {
            // Don't let any exception crash the app
        }
    }

    private void updateBackground() {
        ImageView backgroundView = (ImageView) main.findViewById(R.id.backgroundView);

        backgroundView.setImageDrawable(imageManager.getBackground());

        // For proper cropping support, check to see if we need to set custom scale for this background or not
        updateBackgroundViewScaleType(  backgroundView,
                                        backgroundIndex,
                                        imageManager.getBackground());
    }

    public void updateBackgroundViewScaleType(ImageView backgroundView, int bgIndex, Drawable d) {

        boolean needsCustomScale = imageManager.cropToFitBackground(bgIndex);
        // A drawable without a positive intrinsic size cannot feed the crop matrix, so it falls
        // back to FIT_XY.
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
            // The matrix from an earlier background would otherwise stay in effect.
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void applyPreviewBackground(int bgIndex, int cbIndex, Drawable bg, Bitmap cb) {
        try {
            // cancel any reminder currently set.
            cancelScheduledReminderMessage("BgCbReminder");

            if (imageManager != null) {
                backgroundIndex = bgIndex;
                cardBackIndex = cbIndex;

                SharedPreferences.Editor editor = Solitaire.settings.edit();

                // Settings keep 0-based indexes. The default preferences below keep 1-based
                // strings, e.g. index 4 is stored as "5".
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
                // Every stack repaints so cards already on the table show the new back.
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
        // The toolbar stays hidden while the solution plays. Hiding has no such check.
        if (toolbar != null && !playingSolution()) {
            toolbar.show(streakAnimation);
        }
    }

    public void hideToolbar(boolean streakAnimation) {
        if (toolbar != null) {
            toolbar.hide(streakAnimation);
        }
    }

    private void refreshPlayMenuNativeAd(){

        // askAlert must be non-null here. The dialog is dismissed and rebuilt by askDealType so it
        // can show the ready ad.
        if(null != nativeAdsManager && nativeAdsManager.nativeAdReady){
            askAlert.dismiss();
            askDealType();
        }
    }

    private void calculateNativeAdHeight(){
        if ((askAlert != null) && (nativeAdsManager != null)) {
            askAlert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Decor view sizes are 0 until the dialog window has been laid out.
            int w = askAlert.getWindow().getDecorView().getWidth();
            int h = askAlert.getWindow().getDecorView().getHeight();

            nativeAdsManager.calculateNativeAdHeight(w,h);
        }
    }

}
