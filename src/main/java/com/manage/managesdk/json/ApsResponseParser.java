package com.manage.managesdk.json;

/**
 * Turns the ad server's answer and its external arguments into objects.
 */
public interface ApsResponseParser {
    AdMetadataObject parseCachedResponse(String responseString) throws ParseException;

    ExternalArgsObject parseExternalArgs(String responseString) throws ParseException;
}
