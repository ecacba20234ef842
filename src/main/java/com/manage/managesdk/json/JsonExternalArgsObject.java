/*
 * Each video and browser setting is read from the wrapped JSON object by its key at call time. A
 * fixed default is returned when the key is absent, and no exception is thrown.
 */
package com.manage.managesdk.json;

import org.json.JSONObject;

/**
 * External arguments read from JSON, e.g. {"vast_media_file":"...","vast_duration":30,
 * "vast_track_url_end":"...","track_urls":{"vast_track_url_videoStateTrack50":"..."},
 * "vast_no_skippable":0,"defer_ad_click":0,"vast_max_latency":0,"vast_end_card_html":"",
 * "external_browser":false}. Missing keys read as empty, 0 or false.
 */
public class JsonExternalArgsObject implements ExternalArgsObject {
    private final JSONObject json;

    public JsonExternalArgsObject(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getVastMediaFile() {
        return json.optString("vast_media_file");
    }

    @Override
    public String getVastTrackUrlEnd() {
        return json.optString("vast_track_url_end");
    }

    @Override
    public int getVastDuration() {
        return json.optInt("vast_duration");
    }

    @Override
    public int getVastNoSkippable() {
        return json.optInt("vast_no_skippable");
    }

    @Override
    public int getDeferAdClick() {
        return json.optInt("defer_ad_click");
    }

    @Override
    public Object getTrackUrls() {
        // track_urls is never returned as null. A missing key, or a value that is not an object,
        // yields a new empty JSONObject, so callers can walk its keys without a null check.
        JSONObject trackUrls = json.optJSONObject("track_urls");
        return trackUrls != null ? trackUrls : new JSONObject();
    }

    @Override
    public int getVastMaxLatency() {
        return json.optInt("vast_max_latency");
    }

    @Override
    public String getVastEndCardHtml() {
        return json.optString("vast_end_card_html");
    }

    @Override
    public boolean getExternalBrowser() {
        // optBoolean also accepts the strings "true" and "false" in any letter case. Any other
        // value reads as false.
        return json.optBoolean("external_browser");
    }
}
