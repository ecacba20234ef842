/*
 * Turns a JSON string into either an ad metadata object or an external-arguments object. Each
 * method parses the text into a JSONObject and passes it to the matching wrapper's constructor. If
 * the text is not valid JSON, the method logs through the tracking helper and throws
 * ParseException.
 */
package com.manage.managesdk.json;

import tracking.AdTrackingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructs response objects from JSON strings.
 *
 */
public class JsonResponseFactory implements ApsResponseParser {
    private final static String TAG = "MANAGE." + JsonResponseFactory.class.getSimpleName();

    @Override
    public AdMetadataObject parseCachedResponse(String responseString) throws ParseException {
        AdMetadataObject response = null;
        try {
            JSONObject json = new JSONObject(responseString);
            response = new JsonAdMetadataObject(json);
        } catch (JSONException e) {
            String.format("Unable to parse json response '%s'", responseString);
            AdTrackingHelper.logDebug();
            // Callers only ever see ParseException here; the JSONException is passed along as its
            // cause.
            throw new ParseException(e);
        }
        return response;
    }

    @Override
    public ExternalArgsObject parseExternalArgs(String responseString) throws ParseException {
        ExternalArgsObject extArgs = null;
        try {
            JSONObject json = new JSONObject(responseString);
            extArgs = new JsonExternalArgsObject(json);
        } catch (JSONException e) {
            String.format("Unable to parse external args '%s'", responseString);
            AdTrackingHelper.logDebug();
            // The error path matches parseCachedResponse: log, then wrap the JSONException in
            // ParseException.
            throw new ParseException(e);
        }
        return extArgs;
    }

}
