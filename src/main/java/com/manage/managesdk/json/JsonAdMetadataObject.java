/*
 * Each getter reads one key of the wrapped JSON object when it is called. Nothing is parsed or
 * cached up front, so a later change to that object shows through.
 */
package com.manage.managesdk.json;

import org.json.JSONObject;

/**
 * An ad read from the ad server's JSON answer, e.g.
 * {"ad_type":1,"html":"...","width":320,"height":480,"win_url":"...","click_url":"...",
 * "destination_url":"...","app_store_url":"...","orientation":"p","external_args":{...}}.
 * Missing keys read as empty or 0; missing external arguments read as "{}".
 */
public class JsonAdMetadataObject implements AdMetadataObject {
    private final JSONObject json;

    public JsonAdMetadataObject(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getHtml() {
        return json.optString("html");
    }

    @Override
    public String getExternalArgs() {
        // When external_args is a nested object, optString returns that object's JSON text rather
        // than failing.
        return json.optString("external_args", "{}");
    }

    @Override
    public int getAdType() {
        // optInt also accepts a number written as a string, so "1" reads as 1. Anything else reads
        // as 0, which matches none of the ad types.
        return json.optInt("ad_type");
    }

    @Override
    public String getWinUrl() {
        return json.optString("win_url");
    }

    @Override
    public String getClickUrl() {
        return json.optString("click_url");
    }

    @Override
    public String getDestinationUrl() {
        return json.optString("destination_url");
    }

    @Override
    public String getAppStoreUrl() {
        return json.optString("app_store_url");
    }

    @Override
    public int getWidth() {
        return json.optInt("width");
    }

    @Override
    public int getHeight() {
        return json.optInt("height");
    }

    @Override
    public String getOrientation() {
        return json.optString("orientation");
    }
}
