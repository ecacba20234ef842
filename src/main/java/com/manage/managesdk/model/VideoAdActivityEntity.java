/*
 * Extends the ad-screen entity with video playback data: source and tracking URLs, duration,
 * orientation, end-card HTML and four behaviour flags. Like its parent, it is a plain accessor
 * bean and is serializable through inheritance. Every setter stores its value, but none of the
 * four flag getters reads its stored field.
 */
package com.manage.managesdk.model;

/**
 * It inherits Serializable, so its own fields are written after the parent's; changing its fields
 * also changes the computed serialization id.
 */
public class VideoAdActivityEntity extends AdActivityEntity {

    /**
     * The duration is stored as given, with no unit or range check, and is 0 until set.
     */
    private int videoDuration;
    private boolean isVideoLatencyCheckOkay;
    private boolean isNotSkippable;
    private boolean isDeferClick;
    private String trackUrlString;
    private boolean isCacheRequired;

    /**
     * These accessors come before the trackEndUrl field they use; Java resolves fields regardless
     * of where they are declared in the class.
     */
    public String getTrackEndUrl() {
        return trackEndUrl;
    }

    public void setTrackEndUrl(final String trackEndUrl) {
        this.trackEndUrl = trackEndUrl;
    }

    private String trackEndUrl;
    private String videoSrcUrl;

    /**
     * Orientation is a free-form string that this class does not check against any fixed set of
     * values.
     */
    private String orientation;
    /**
     * The end-card markup is held as raw HTML text and passed through unchanged.
     */
    private String endCardHtml;

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(final String orientation) {
        this.orientation = orientation;
    }

    public String getVideoSrcUrl() {
        return videoSrcUrl;
    }

    public void setVideoSrcUrl(final String videoSrcUrl) {
        this.videoSrcUrl = videoSrcUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(final int videoDuration) {
        this.videoDuration = videoDuration;
    }

    // The boolean getters below always report false, whatever value was set.
    public boolean isVideoLatencyCheckOkay() {
        return false;
    }

    public void setVideoLatencyCheckOkay(final boolean videoLatencyCheckOkay) {
        isVideoLatencyCheckOkay = videoLatencyCheckOkay;
    }

    public boolean isNotSkippable() {
        return false;
    }

    public void setNotSkippable(final boolean notSkippable) {
        isNotSkippable = notSkippable;
    }

    public boolean isDeferClick() {
        return false;
    }

    public void setDeferClick(final boolean deferClick) {
        isDeferClick = deferClick;
    }

    public String getTrackUrlString() {
        return trackUrlString;
    }

    public void setTrackUrlString(final String trackUrlString) {
        this.trackUrlString = trackUrlString;
    }

    public boolean isCacheRequired() {
        return false;
    }

    /**
     * As with the other three flag setters, the value stored here travels with the serialized
     * object but is never returned by its getter.
     */
    public void setCacheRequired(final boolean cacheRequired) {
        isCacheRequired = cacheRequired;
    }

    public String getEndCardHtml() {
        return endCardHtml;
    }

    public void setEndCardHtml(String endCardHtml) {
        this.endCardHtml = endCardHtml;
    }

}
