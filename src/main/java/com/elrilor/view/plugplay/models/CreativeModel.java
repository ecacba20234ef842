package com.elrilor.view.plugplay.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One creative of a bid answer: its values by name ("revenue", "html", "transactionState",
 * "transactionURL", "clientTimeout", "refreshInterval", "queryparams", "bidderDelta"), its size and
 * its tracking urls.
 */
public class CreativeModel {
    public Map<String, String> creativeData = new HashMap<String, String>();
    public Map<TrackingEvent_NEW.Events, List<String>> trackingURLs = new HashMap<TrackingEvent_NEW.Events, List<String>>();
    public int width;
    public int height;
}
