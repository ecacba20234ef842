/*
 * Decides whether to show a modal prompt that advertises one of a fixed set of sibling games,
 * picks which game, shows it and records the outcome in the app settings.
 * showCrossPromoMessageIfNeeded is the only entry point that shows anything: it reads remote ad
 * parameters and stored timestamps, chooses either a remotely named priority game or the next
 * unseen game from a rotation list, then hands off to showCrossPromoMessage. After a prompt is
 * shown, that method stores either the priority key or a per-game seen flag, and a next-eligible
 * time. That stored state is what later calls check. The nested enum supplies each game's ID,
 * settings key, art, text, package name and tracking-link template.
 */
package com.cyreno.solitaire;

import android.graphics.Color;

import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All state lives in Solitaire.settings and the remote ad parameters, so the class is static-only
 * and keeps nothing in memory between calls.
 */
public class CrossPromoAppMessage {

    /**
     * Settings key for the earliest time, in epoch milliseconds, at which the next prompt may
     * appear; 0 means no wait.
     */
    private static final String CROSS_PROMO_MESSAGE_FUTURE_DATE = "CrossPromoMessageFutureDate";
    /**
     * Remote flag, default true; when false, the rotation is never used and only a priority game
     * can be shown.
     */
    private static final String AD_PARAMS_CROSS_PROMO_MESSAGE_DEFAULTS = "CrossPromoGamePromptUseDefaults";
    /**
     * Remote string of the form "<ID>_<suffix>". The part before the first underscore names the
     * game, and the whole string acts as a one-shot key.
     */
    private static final String AD_PARAMS_CROSS_PROMO_MESSAGE_PRIORITY = "CrossPromoGamePromptFeaturedHotfixed";
    /**
     * Remote flag, default false; when set and a priority game is pending, both the install-age
     * wait and the 30-day wait are skipped.
     */
    private static final String AD_PARAMS_CROSS_PROMO_MESSAGE_FEATURED_IGNORE = "CrossPromoGamePromptFeaturedIgnoreTimeSinceLastPromptHotfixed";
    /**
     * Settings key remembering the whole priority string last shown, so one priority value is
     * shown at most once.
     */
    private static final String LAST_PRIORITIZED_APP_KEY = "LastPrioritizedAppKey";

    /**
     * Returns true only when a prompt was actually shown. Checks run in order: store value,
     * install age, scheduled wait, then game choice.
     */
    public static boolean showCrossPromoMessageIfNeeded() {
        // When Solitaire.STORE is 1 the prompt is never shown and no state is touched.
        if (Solitaire.STORE == 1) {
            return false;
        }

        // If Hotfix priority app, ignore installation decay rules
        CrossPromoApp priorityApp = getPrioritizedApp();
        // True only if the flag is set and a priority game exists that is not yet installed. A
        // priority game already installed gets no bypass.
        boolean ignoreTimeSinceInstall = Solitaire.getAdParams().getBool(AD_PARAMS_CROSS_PROMO_MESSAGE_FEATURED_IGNORE, false)
                && priorityApp != null && !priorityApp.isAppInstalled();

        // Check to make sure it's been at least 3 days since install for new cross promo codes
        if (!ignoreTimeSinceInstall && System.currentTimeMillis() - Solitaire.settings.getLong("NewInstallTimestamp", 0) < 3L * Shared.MILLIS_IN_A_DAY) {
            return false;
        }

        // If not ready to show next time, return
        Long futureTime = Solitaire.settings.getLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, 0);
        // The unscheduled default of 0, or a time already passed, lets the call continue;
        // resetCrossPromoMessageTimer forces that case.
        if (futureTime > System.currentTimeMillis() && !ignoreTimeSinceInstall) {
            return false;
        }

        CrossPromoApp crossPromoApp;
        boolean showingPriorityApp = false;

        // The priority branch is taken either when an uninstalled priority game exists or when
        // defaults are disabled. In the second case priorityApp may be null or installed, and the
        // check below then returns false.
        if ((priorityApp != null && !priorityApp.isAppInstalled()) || !Solitaire.getAdParams().getBool(AD_PARAMS_CROSS_PROMO_MESSAGE_DEFAULTS, true)) {
            crossPromoApp = priorityApp;
            showingPriorityApp = true;
        } else {
            // Falls back to the rotation; null when every rotation game is installed or already
            // seen.
            crossPromoApp = getNextApp();
        }

        // Repeats the install check because the priority branch can pick an installed or null app
        // when defaults are disabled.
        if (crossPromoApp != null && !crossPromoApp.isAppInstalled()) {
            showCrossPromoMessage(crossPromoApp, showingPriorityApp);
            return true;
        }

        return false;
    }

    /**
     * Returns null when the current priority string was already shown, when it is absent or
     * malformed, or when its ID matches no enum constant's getStringID.
     */
    private static CrossPromoApp getPrioritizedApp() {

        // If this app has been shown as the highlighted app, don't show it again, only once!
        String lastPrioritizedAppKey = Solitaire.settings.getString(LAST_PRIORITIZED_APP_KEY, null);
        String prioritizedAppID = getPrioritizedAppID();
        // Compares against the full string, not just the ID. For example, after "Spider_a" has
        // been shown, changing the parameter to "Spider_b" makes Spider eligible again.
        if (lastPrioritizedAppKey != null && prioritizedAppID != null && lastPrioritizedAppKey.equals(getPrioritizedAppKey())) {
            return null;
        }

        // Linear scan over every constant, not only the rotation, so any of the ten games can be
        // promoted this way.
        for (int index = 0; index < CrossPromoApp.values().length; index += 1) {
            if (CrossPromoApp.values()[index].getStringID().equals(prioritizedAppID)) {
                return CrossPromoApp.values()[index];
            }
        }

        return null;
    }

    /**
     * The whole parameter value, suffix included, is the key stored after a priority prompt.
     */
    private static String getPrioritizedAppKey() {
        return Solitaire.getAdParams().getString(AD_PARAMS_CROSS_PROMO_MESSAGE_PRIORITY, null);
    }

    /**
     * Extracts the text before the first underscore, or null.
     */
    private static String getPrioritizedAppID() {
        String prioritizedAppString = Solitaire.getAdParams().getString(AD_PARAMS_CROSS_PROMO_MESSAGE_PRIORITY, null);
        String prioritizedAppID = null;

        if (prioritizedAppString != null && prioritizedAppString.contains("_")) {
            // String.split drops trailing empty pieces. So "Spider_" yields one piece and a null
            // ID, while "_Spider" yields an empty ID that matches no constant.
            String[] packageTextArray = prioritizedAppString.split("_");
            if (packageTextArray.length > 1 && packageTextArray[0] != null && packageTextArray[1] != null) {
                prioritizedAppID = packageTextArray[0];
            }
        }

        return prioritizedAppID;
    }

    /**
     * Walks the rotation in list order and returns the first game that is neither installed nor
     * already marked seen. Once each entry is seen or installed, this always returns null, and
     * only a priority game can still appear.
     */
    private static CrossPromoApp getNextApp() {
        for (int index = 0; index < crossPromoRotation.size(); index += 1) {
            CrossPromoApp app = crossPromoRotation.get(index);
            if (!app.isAppInstalled() && !Solitaire.settings.getBoolean(app.getSeenSaveKey(), false)) {
                return app;
            }
        }

        return null;
    }

    /**
     * Builds and shows the dialog, then records the outcome. Any Throwable thrown along the way is
     * swallowed, and whatever steps remain, including storing seen state and scheduling, are
     * skipped.
     */
    private static void showCrossPromoMessage(final CrossPromoApp crossPromoApp, boolean showingPriorityApp) {

        try {
            MessageBox messageBox = new MessageBox();
            messageBox.setMainImage(crossPromoApp.getMainImageID());
            messageBox.setTitleText(crossPromoApp.getTitleText());
            messageBox.setMainText(crossPromoApp.getMainText());
            messageBox.setButton1(R.string.message_box_cross_promo_no, null); // just close the modal screen
            // The confirm action logs a tap, opens the store page for the game's package and sends
            // its tracking link with the device's advertising ID.
            messageBox.setButton2(R.string.message_box_cross_promo_yes, new Runnable() {
                @Override
                public void run() {
                    Solitaire.logEvent("CP_Prompt_TryNow", "appName", crossPromoApp.getStringID(), true);
                    Shared.launchAppStorePage(SFLApp.getContext(), crossPromoApp.getPackageName(), SFLApp.isStoreAmazon());
                    Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), crossPromoApp.getKochavaLink());
                }
            });
            messageBox.setButton1Colors(MessageBox.GRAY_BUTTON_COLOR, Color.WHITE);
            messageBox.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
            messageBox.show();

            // Logged once per display, separately from the tap event inside the confirm action.
            Solitaire.logEvent("CP_Prompt", "appName", crossPromoApp.getStringID(), true);
            // A priority display records only the priority key and leaves the game's seen flag
            // unset, so the same game can still come up later through the rotation.
            if (showingPriorityApp) {
                String prioritizedAppKey = getPrioritizedAppKey();
                if (prioritizedAppKey != null) {
                    Solitaire.settings.edit().putString(LAST_PRIORITIZED_APP_KEY, prioritizedAppKey).apply();
                }
            } else {
                // Marks this rotation game seen, so getNextApp moves on to the next entry on later
                // calls.
                Solitaire.settings.edit().putBoolean(crossPromoApp.getSeenSaveKey(), true).apply();
            }
            // The next prompt waits 30 days, unless the featured-ignore bypass applies.
            scheduleNextCrossPromoMessage(30);
        } catch (Throwable e) {
        }

    }

    /**
     * Stores whatever Shared.getFutureDayTime returns. The check in showCrossPromoMessageIfNeeded
     * compares it with System.currentTimeMillis, so it must be epoch milliseconds.
     */
    private static void scheduleNextCrossPromoMessage(int days) {
        Long futureDate = Shared.getFutureDayTime(days, false);
        Solitaire.settings.edit().putLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, futureDate).apply();
    }

    /**
     * Clears only the wait. The install-age check and the seen flags still apply on the next call.
     */
    public static void resetCrossPromoMessageTimer() {
        Solitaire.settings.edit().putLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, 0).apply();
    }

    // Rotate promoted games here
    private static List<CrossPromoApp> crossPromoRotation = new ArrayList<>(Arrays.asList(
            CrossPromoApp.PYRAMID,
            CrossPromoApp.TRIPEAKS,
            CrossPromoApp.SPIDER,
            CrossPromoApp.FREECELL
    ));

    /**
     * Per-game lookup tables, each written as a switch on the constant. Adding a constant means
     * adding a case to every method below, or the getter falls back to an empty string, 0 or an
     * empty package name.
     */
    private enum CrossPromoApp {
        PYRAMID,
        TRIPEAKS,
        SPIDER,
        FREECELL,
        DEST_SOLITAIRE,
        CROWN,
        JIGSAW,
        SLOTS,
        MATCH_RESCUE,
        TROPICAL_TREATS;

        /**
         * This ID must match the text before the underscore in the priority parameter, and it is
         * also the appName value in the logged events.
         */
        private String getStringID() {
            String appID = "";
            switch (this) {
                case PYRAMID:
                    appID = "Pyramid";
                    break;
                case TRIPEAKS:
                    appID = "TriPeaks";
                    break;
                case SPIDER:
                    appID = "Spider";
                    break;
                case FREECELL:
                    appID = "FreeCell";
                    break;
                case DEST_SOLITAIRE:
                    appID = "DestinationSolitaire";
                    break;
                case CROWN:
                    appID = "Crown";
                    break;
                case JIGSAW:
                    appID = "Jigsaw";
                    break;
                case SLOTS:
                    appID = "Slots";
                    break;
                case MATCH_RESCUE:
                    appID = "MatchRescue";
                    break;
                case TROPICAL_TREATS:
                    appID = "TropicalTreats";
                    break;
                default:
                    appID = "";
                    break;
            }
            return appID;
        }

        /**
         * Settings key for the boolean that getNextApp reads and that showCrossPromoMessage sets
         * after a rotation display.
         */
        private String getSeenSaveKey() {
            String appKey = "";
            switch (this) {
                case PYRAMID:
                    appKey = "CrossPromoAppMessagePyramid";
                    break;
                case TRIPEAKS:
                    appKey = "CrossPromoAppMessageTriPeaks";
                    break;
                case SPIDER:
                    appKey = "CrossPromoAppMessageSpider";
                    break;
                case FREECELL:
                    appKey = "CrossPromoAppMessageFreeCell";
                    break;
                case DEST_SOLITAIRE:
                    appKey = "CrossPromoAppMessageDestinationSolitaire";
                    break;
                case CROWN:
                    appKey = "CrossPromoAppMessageCrown";
                    break;
                case JIGSAW:
                    appKey = "CrossPromoAppMessageJigsaw";
                    break;
                case SLOTS:
                    appKey = "CrossPromoAppMessageSlots";
                    break;
                case MATCH_RESCUE:
                    appKey = "CrossPromoAppMessageMatchRescue";
                    break;
                case TROPICAL_TREATS:
                    appKey = "CrossPromoAppMessageTropicalTreats";
                    break;
                default:
                    appKey = "";
                    break;
            }
            return appKey;
        }

        /**
         * Drawable resource for the dialog art; stays 0 if a constant has no case.
         */
        private int getMainImageID() {
            int imageID = 0;
            switch (this) {
                case PYRAMID:
                    imageID = R.drawable.message_box_pyramid;
                    break;
                case TRIPEAKS:
                    imageID = R.drawable.message_box_tripeaks;
                    break;
                case SPIDER:
                    imageID = R.drawable.message_box_spider;
                    break;
                case FREECELL:
                    imageID = R.drawable.message_box_freecell;
                    break;
                case DEST_SOLITAIRE:
                    imageID = R.drawable.message_box_dest_solitaire;
                    break;
                case CROWN:
                    imageID = R.drawable.message_box_crown;
                    break;
                case JIGSAW:
                    imageID = R.drawable.message_box_jigsaw;
                    break;
                case SLOTS:
                    imageID = R.drawable.message_box_slots;
                    break;
                case MATCH_RESCUE:
                    imageID = R.drawable.message_box_match_rescue;
                    break;
                case TROPICAL_TREATS:
                    imageID = R.drawable.message_box_tropical_treats;
                    break;
            }
            return imageID;
        }

        /**
         * Resolved on each call through Solitaire.appInstance, so text follows the current locale.
         */
        private String getTitleText() {
            String text = "";
            switch (this) {
                case PYRAMID:
                    text = Solitaire.appInstance.getString(R.string.message_box_pyramid_title);
                    break;
                case TRIPEAKS:
                    text = Solitaire.appInstance.getString(R.string.message_box_tripeaks_title);
                    break;
                case SPIDER:
                    text = Solitaire.appInstance.getString(R.string.message_box_spider_title);
                    break;
                case FREECELL:
                    text = Solitaire.appInstance.getString(R.string.message_box_freecell_title);
                    break;
                case DEST_SOLITAIRE:
                    text = Solitaire.appInstance.getString(R.string.message_box_dest_solitaire_title);
                    break;
                case CROWN:
                    text = Solitaire.appInstance.getString(R.string.message_box_crown_title);
                    break;
                case JIGSAW:
                    text = Solitaire.appInstance.getString(R.string.message_box_jigsaw_title);
                    break;
                case SLOTS:
                    text = Solitaire.appInstance.getString(R.string.message_box_slots_title);
                    break;
                case MATCH_RESCUE:
                    text = Solitaire.appInstance.getString(R.string.message_box_match_rescue_title);
                    break;
                case TROPICAL_TREATS:
                    text = Solitaire.appInstance.getString(R.string.message_box_tropical_treats_title);
                    break;
            }
            return text;
        }

        private String getMainText() {

            // Shared lead-in, formatted with this app's name and followed by a blank line.
            String text = String.format(Solitaire.appInstance.getString(R.string.message_box_cross_promo_sub_description), Solitaire.appInstance.getString(R.string.app_name)) + "\n\n";

            switch (this) {
                case PYRAMID:
                    // The first six constants append their body to the lead-in.
                    text = text + Solitaire.appInstance.getString(R.string.message_box_pyramid_body);
                    break;
                case TRIPEAKS:
                    text = text + Solitaire.appInstance.getString(R.string.message_box_tripeaks_body);
                    break;
                case SPIDER:
                    text = text + Solitaire.appInstance.getString(R.string.message_box_spider_body);
                    break;
                case FREECELL:
                    text = text + Solitaire.appInstance.getString(R.string.message_box_freecell_body);
                    break;
                case DEST_SOLITAIRE:
                    text = text + Solitaire.appInstance.getString(R.string.message_box_dest_solitaire_body);
                    break;
                case CROWN:
                    text = text + Solitaire.appInstance.getString(R.string.message_box_crown_body);
                    break;
                case JIGSAW:
                    // The last four constants replace the lead-in with their body alone.
                    text = Solitaire.appInstance.getString(R.string.message_box_jigsaw_body);
                    break;
                case SLOTS:
                    text = Solitaire.appInstance.getString(R.string.message_box_slots_body);
                    break;
                case MATCH_RESCUE:
                    text = Solitaire.appInstance.getString(R.string.message_box_match_rescue_body);
                    break;
                case TROPICAL_TREATS:
                    text = Solitaire.appInstance.getString(R.string.message_box_tropical_treats_body);
                    break;
                default:
                    text = "";
                    break;
            }
            return text;
        }

        /**
         * Installation is checked by the package name below, so that name must match the installed
         * game's package exactly.
         */
        private boolean isAppInstalled() {
            return  Shared.isAppInstalled(SFLApp.getContext(), getPackageName());
        }

        /**
         * Package name passed both to the installed check and to the store page launcher.
         */
        private String getPackageName() {
            String packageName = "";
            switch (this) {
                case PYRAMID:
                    packageName = "com.cyreno.PyramidFree";
                    break;
                case TRIPEAKS:
                    packageName = "com.cyreno.TriPeaksFree";
                    break;
                case SPIDER:
                    packageName = "com.cyreno.spider";
                    break;
                case FREECELL:
                    packageName = "com.cyreno.freecell";
                    break;
                case DEST_SOLITAIRE:
                    packageName = "com.cyreno.destinationsolitaire";
                    break;
                case CROWN:
                    packageName = "com.cyreno.CrownSolitaire";
                    break;
                case JIGSAW:
                    packageName = "com.criticalhitsoftware.jigsawpuzzle";
                    break;
                case SLOTS:
                    packageName = "com.cyreno.Slots";
                    break;
                case MATCH_RESCUE:
                    packageName = "com.cyreno.MatchAndRescue";
                    break;
                case TROPICAL_TREATS:
                    packageName = "com.cyreno.TropicalTreats";
                    break;
            }
            return packageName;
        }

        /**
         * Returns a click-tracking URL template whose device_id parameter holds a %s slot. It is
         * passed to Shared.triggerKochavaLink together with the advertising ID.
         */
        private String getKochavaLink() {
            String packageName = "";
            switch (this) {
                case PYRAMID:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_PYRAMID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                    break;
                case TRIPEAKS:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_TRIPEAKS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                    break;
                case SPIDER:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_SPIDER&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                    break;
                case FREECELL:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_FREECELL&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                    break;
                case DEST_SOLITAIRE:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_DEST_SOLITAIRE&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                    break;
                case CROWN:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_CROWN&network_id=69&site_id=none-provided&device_id=%s";
                    break;
                case JIGSAW:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_JIGSAW&network_id=69&site_id=none-provided&device_id=%s";
                    break;
                case SLOTS:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_SLOTS&network_id=69&site_id=none-provided&device_id=%s";
                    break;
                case MATCH_RESCUE:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_MATCH_RESCUE&network_id=69&site_id=none-provided&device_id=%s";
                    break;
                case TROPICAL_TREATS:
                    packageName = "https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_CAMPAIGN_ID_TROPICAL_TREATS&network_id=69&site_id=none-provided&device_id=%s";
                    break;
            }
            return packageName;
        }

    }


}
