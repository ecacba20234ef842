package com.manage.managesdk.model;

/**
 * What the MRAID screen shows: the creative, its base url, the native features it may use and the
 * screen orientation.
 */
public class MraidAdActivityEntity extends AdActivityEntity {
    private int orientation;
    private String baseUrl;
    private String[] supportedNativeFeatures;
    private String content;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String[] getSupportedNativeFeatures() {
        return supportedNativeFeatures;
    }

    public void setSupportedNativeFeatures(String[] supportedNativeFeatures) {
        this.supportedNativeFeatures = supportedNativeFeatures;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
