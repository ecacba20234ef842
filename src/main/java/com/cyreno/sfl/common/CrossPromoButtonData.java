/*
 * Holds the data and behaviour of one cross-promotion button, which is either a promoted app built
 * from a string resource, package name and graphic, or a Tapdaq ad built from a bitmap and two
 * callbacks. Both kinds are then tuned through setters that return the same object so calls can be
 * chained. Callers use the type checks and isSupportedOnDevice to decide where and whether to show
 * a button, then call launch on a tap. launch either runs the ad's click callback or fires the
 * attribution link and opens the store page, and in both cases it logs a tap event.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.os.Build;

public class CrossPromoButtonData {
    private static final int DEFAULT_MIN_SDK_LEVEL_SUPPORTED = 8; // Android API Level 8 = Android v2.2 (FROYO)

    public enum ButtonType {
        TRAY,
        TRAY_FEATURED,
        CONGRATS
    }

    public enum BadgeType {
        NONE,
        FREE
    }

    private String appNameKey; // this is used as an identifier for the app as well as for analytics event tags
    private String appDisplayName;
    private int appDisplayNameID; // string resource ID for the display name
    private String appPackageName; // used for URLs to app store
    private ButtonType buttonType;
    private MWImage buttonGraphic;
    private String buttonGraphicFancyString;
    private BadgeType badgeType;
    private String attributionUrlDefault;
    private String attributionUrlAmazon;
    private int minSDKLevelSupported;
    /**
     * Set only by the ad constructor, so app entries keep the default of 0.
     */
    private int forcedTrayPosition;
    private boolean availableOnAmazon;

    /**
     * True only for objects built by the ad constructor, and it gates every use of the three
     * Tapdaq fields below.
     */
    private boolean tapdaqAd;
    private Runnable tapdaqImpressionAction;
    private Runnable tapdaqClickAction;
    private Bitmap tapdaqButtonGraphic;

    /**
     * The display name is resolved from the resource ID here, and again whenever the ID is set.
     */
    public CrossPromoButtonData(String appNameKey, int appDisplayNameID, String appPackageName,
            ButtonType buttonType, MWImage buttonGraphic) {
        this.appNameKey = appNameKey;
        this.appDisplayNameID = appDisplayNameID;
        this.appDisplayName = SFLApp.getString(appDisplayNameID);
        this.appPackageName = appPackageName;
        this.buttonType = buttonType;
        this.buttonGraphic = buttonGraphic;
        this.badgeType = BadgeType.NONE;
        this.minSDKLevelSupported = DEFAULT_MIN_SDK_LEVEL_SUPPORTED;
        this.availableOnAmazon = true;
    }

    /**
     * Ad entries leave the package name, resource ID, MWImage graphic and attribution URLs unset.
     * Because availableOnAmazon is false here, isSupportedOnDevice rejects them on Kindle devices.
     */
    public CrossPromoButtonData(String appNameKey, String appDisplayName, Bitmap tapdaqButtonGraphic,
            Runnable tapdaqImpressionAction, Runnable tapdaqClickAction, int forcedTrayPosition) {
        this.appNameKey = appNameKey;
        this.appDisplayName = appDisplayName;
        this.tapdaqButtonGraphic = tapdaqButtonGraphic;
        this.tapdaqImpressionAction = tapdaqImpressionAction;
        this.tapdaqClickAction = tapdaqClickAction;
        this.forcedTrayPosition = forcedTrayPosition;
        tapdaqAd = true;
        buttonType = ButtonType.TRAY;
        badgeType = BadgeType.NONE;
        minSDKLevelSupported = DEFAULT_MIN_SDK_LEVEL_SUPPORTED;
        availableOnAmazon = false;
    }

    public String getAppNameKey() {
        return appNameKey;
    }

    public String getAppDisplayName() {
        return appDisplayName;
    }

    public int getAppDisplayNameID() {
        return appDisplayNameID;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public MWImage getButtonGraphic() {
        return buttonGraphic;
    }

    public String getButtonGraphicFancyString() {
        return buttonGraphicFancyString;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    /**
     * The Amazon URL wins only when the app runs from the Amazon store and that URL was set;
     * otherwise the default is returned, which is null if never set.
     */
    public String getAttributionUrl() {
        if( SFLApp.isStoreAmazon() && attributionUrlAmazon != null ) {
            return attributionUrlAmazon;
        }
        return attributionUrlDefault;
    }

    public int getMinSDKLevelSupported() {
        return minSDKLevelSupported;
    }

    public int getForcedTrayPosition() {
        return forcedTrayPosition;
    }

    public boolean isAvailableOnAmazon() {
        return availableOnAmazon;
    }

    public CrossPromoButtonData setAppNameKey(String appNameKey) {
        this.appNameKey = appNameKey;
        return this;
    }

    public CrossPromoButtonData setAppDisplayNameID(int appDisplayNameID) {
        this.appDisplayNameID = appDisplayNameID;
        // Re-resolving the string keeps appDisplayName matching the new ID, as the constructor
        // does.
        this.appDisplayName = SFLApp.getString(appDisplayNameID);
        return this;
    }

    public CrossPromoButtonData setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
        return this;
    }

    public CrossPromoButtonData setButtonType(ButtonType buttonType) {
        this.buttonType = buttonType;
        return this;
    }

    public CrossPromoButtonData setButtonGraphic(MWImage buttonGraphic) {
        this.buttonGraphic = buttonGraphic;
        return this;
    }

    public CrossPromoButtonData setButtonGraphicFancyString(String buttonGraphicFancyString) {
        this.buttonGraphicFancyString = buttonGraphicFancyString;
        return this;
    }

    public CrossPromoButtonData setBadgeType(BadgeType badgeType) {
        this.badgeType = badgeType;
        return this;
    }

    public CrossPromoButtonData setAttributionUrlDefault(String attributionUrlDefault) {
        this.attributionUrlDefault = attributionUrlDefault;
        return this;
    }

    public CrossPromoButtonData setAttributionUrlAmazon(String attributionUrlAmazon) {
        this.attributionUrlAmazon = attributionUrlAmazon;
        return this;
    }

    public CrossPromoButtonData setMinSDKLevelSupported(int minSDKLevelSupported) {
        this.minSDKLevelSupported = minSDKLevelSupported;
        return this;
    }

    public CrossPromoButtonData setAvailableOnAmazon(boolean availableOnAmazon) {
        this.availableOnAmazon = availableOnAmazon;
        return this;
    }

    public boolean isAppInstalled() {
        return Shared.isAppInstalled(SFLApp.getContext(), appPackageName);
    }

    public boolean isTypeTray() {
        // TRAY_FEATURED counts as a tray button, so tray logic covers both types and the featured
        // check is separate.
        return buttonType == ButtonType.TRAY || buttonType == ButtonType.TRAY_FEATURED;
    }

    public boolean isTypeTrayFeatured() {
        return buttonType == ButtonType.TRAY_FEATURED;
    }

    public boolean isTypeCongrats() {
        return buttonType == ButtonType.CONGRATS;
    }

    public boolean shouldShowOnCongrats() {
        // A congratulations promo is hidden once the promoted package is installed on the device.
        return !isAppInstalled();
    }

    public boolean isSupportedOnDevice() {
        // Both conditions must hold. For example, with the default minimum of 8, a device on SDK 7
        // fails the first; a Kindle fails the second unless availableOnAmazon is true.
        return (Build.VERSION.SDK_INT >= minSDKLevelSupported) && (isAvailableOnAmazon() || !Shared.isAmazonKindle());
    }

    public boolean isDisplayNameEmpty() {
    	// A name made only of spaces also counts as empty, because it is trimmed first.
    	return appDisplayName.trim().equals("");
    }

    public void launch() {
        // An ad without a click callback falls through to the store path below.
        if( tapdaqAd && tapdaqClickAction != null ) {
            tapdaqClickAction.run();
        }
        else {
            // The attribution link fires only for a non-empty URL and before the store page opens;
            // the store page opens either way.
            if( getAttributionUrl() != null &&  getAttributionUrl().length() > 0 ) {
                Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), getAttributionUrl());
            }
            Shared.launchAppStorePage(SFLApp.getContext(), appPackageName, SFLApp.isStoreAmazon());
        }

        // Runs after either path, so every tap is logged; a CONGRATS button gets the congrats tag,
        // and both tray types get the tray tag.
        SFLApp.logEvent( isTypeTray() ? "CPTrayItemTapped" : "CPCongratsItemTapped", "appName", appNameKey, true);
    }

    public void triggerTapdaqImpression() {
        // Does nothing for app entries or ads without an impression callback, so callers can call
        // it on any button.
        if( tapdaqAd && tapdaqImpressionAction != null ) {
            tapdaqImpressionAction.run();
        }
    }

    public boolean isTapdaqAd() {
        return tapdaqAd;
    }

    public Bitmap getTapdaqBitmap() {
        // App entries always get null here even if a bitmap were stored, since the ad flag is
        // checked first.
        if( tapdaqAd && tapdaqButtonGraphic != null ) {
            return tapdaqButtonGraphic;
        }
        return null;
    }

}
