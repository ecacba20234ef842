/*
 * Holds what an ad screen needs to render an ad: an integer controller id, several URL strings, an
 * external-arguments string and a rewarded flag. Every value is set and read through plain
 * accessors. The rewarded flag is stored by its setter, but its getter ignores the stored value.
 */
package com.manage.managesdk.model;

import java.io.Serializable;

/**
 * It contains all details needed to render the ad view in ad activity.
 */
public class AdActivityEntity implements Serializable {

    /**
     * No serialVersionUID is declared, so Java computes one from the class structure. Adding,
     * removing or retyping a field makes instances serialized earlier fail to deserialize.
     */
    private int controllerId;
    /**
     * Every String field starts as null and controllerId starts at 0 until its setter runs. No
     * setter validates or trims its input.
     */
    private String destinationUrl;
    private String clickUrl;
    private String winUrl;
    /**
     * 外部信息
     */
    private String externalArguments;
    private boolean isRewardedAd;
    private String appStoreUrl;

    public String getWinUrl() {
        return winUrl;
    }

    public void setWinUrl(String winUrl) {
        this.winUrl = winUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public boolean isRewardedAd() {
        // Always reported as false, whatever value was set.
        return false;
    }

    /**
     * The flag written here is still serialized with the object, even though isRewardedAd does not
     * return it.
     */
    public void setRewardedAd(final boolean rewardedAd) {
        isRewardedAd = rewardedAd;
    }

    public int getControllerId() {
        return controllerId;
    }

    public void setControllerId(final int controllerId) {
        this.controllerId = controllerId;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public void setDestinationUrl(final String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    public String getExternalArguments() {
        return externalArguments;
    }

    /**
     * The arguments are kept as one opaque string; this class never parses them.
     */
    public void setExternalArguments(final String externalArguments) {
        this.externalArguments = externalArguments;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(final String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

}
