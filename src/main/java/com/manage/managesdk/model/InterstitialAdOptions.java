package com.manage.managesdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The optional parameters given to an InterstitialAd. Three keys steer the SDK: "zone_type" ("1"
 * interstitial, the default; "2" rewarded), "precache" (Boolean: load as soon as the ad is made) and
 * "keywords" (comma separated). Every other entry is sent with the ad request as a string.
 */
public class InterstitialAdOptions {
    public static final String ZONE_TYPE_KEY = "zone_type";
    public static final String PRECACHE_KEY = "precache";
    public static final String KEYWORDS_KEY = "keywords";

    private String zoneType = "1";
    private boolean precache;
    private String keywords;
    private final Map<String, String> publicOptions = new HashMap<String, String>();

    public void setOptions(Map<String, Object> options) {
        publicOptions.clear();
        if (options == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            Object value = entry.getValue();
            if (ZONE_TYPE_KEY.equals(entry.getKey())) {
                zoneType = String.valueOf(value);
            } else if (PRECACHE_KEY.equals(entry.getKey())) {
                precache = Boolean.parseBoolean(String.valueOf(value));
            } else if (KEYWORDS_KEY.equals(entry.getKey())) {
                keywords = value != null ? value.toString() : null;
            } else if (value != null) {
                publicOptions.put(entry.getKey(), value.toString());
            }
        }
    }

    public String getZoneType() {
        return zoneType;
    }

    public Boolean isPrecache() {
        return precache;
    }

    public Map<String, String> getPublicOptions() {
        return publicOptions;
    }

    public String getKeywords() {
        return keywords;
    }
}
