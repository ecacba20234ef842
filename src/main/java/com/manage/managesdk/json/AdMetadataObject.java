package com.manage.managesdk.json;

/**
 * One ad as the ad server answers it. The ad type picks the screen: 1 and 6 an HTML interstitial,
 * 2 a video, 4 an MRAID ad.
 */
public interface AdMetadataObject {
    String getHtml();

    String getExternalArgs();

    int getAdType();

    String getWinUrl();

    String getClickUrl();

    String getDestinationUrl();

    String getAppStoreUrl();

    int getWidth();

    int getHeight();

    String getOrientation();
}
