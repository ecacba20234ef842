package com.manage.managesdk.json;

/**
 * The external arguments of an ad: the video (VAST) settings and the browser choice.
 */
public interface ExternalArgsObject {
    String getVastMediaFile();

    String getVastTrackUrlEnd();

    int getVastDuration();

    int getVastNoSkippable();

    int getDeferAdClick();

    /**
     * The progress tracking urls as a JSON object: keys "vast_track_url_videoStateTrack" followed by a
     * percentage, values the urls.
     */
    Object getTrackUrls();

    int getVastMaxLatency();

    String getVastEndCardHtml();

    boolean getExternalBrowser();
}
