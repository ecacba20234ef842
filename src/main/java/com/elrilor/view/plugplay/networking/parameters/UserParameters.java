package com.elrilor.view.plugplay.networking.parameters;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The query parameters of a bid request: the publisher's OpenRTB fields (as JSON under "openrtb")
 * and any plain parameters.
 */
public class UserParameters {
    private final Map<String, String> parameters = new TreeMap<String, String>();

    public void setBidderLiteOpenRTBParameters(AdCallParams adCallParams) throws JSONException {
        JSONObject ortb = new JSONObject();
        if (adCallParams.getFlexAdSize() != null) {
            ortb.put("sizes", adCallParams.getFlexAdSize());
        }
        if (ortb.length() > 0) {
            parameters.put("openrtb", ortb.toString());
        }
    }

    public void setParameters(Map<String, String> params) {
        parameters.putAll(params);
    }

    /**
     * The parameters as an encoded query string, e.g. "aus=320x50&openrtb=...".
     */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return query.toString();
    }
}
