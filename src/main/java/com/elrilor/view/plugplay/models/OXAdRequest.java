/*
 * Holds what one bid request needs and builds its url from it. The ad unit's domain becomes the
 * base. The ad unit id and the app's package name always go in the query, and the user parameters
 * follow them only when they add text.
 */
package com.elrilor.view.plugplay.models;

import android.net.Uri;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;

/**
 * A bid request: GET &lt;base&gt;/bid?auid=&lt;ad unit&gt;&amp;bundle=&lt;app&gt;&amp;&lt;user
 * parameters&gt;, where the base is the caller's domain, with "https://" put in front when it names
 * no scheme.
 */
public class OXAdRequest {
    public final AdIdentifier adIdentifier;
    public final UserParameters userParameters;
    public final AdConfiguration.LoadType loadType;

    public OXAdRequest(AdIdentifier adIdentifier, UserParameters userParameters,
                       AdConfiguration.LoadType loadType) throws AdError {
        if (adIdentifier == null) {
            throw new AdError("No ad unit to request");
        }
        this.adIdentifier = adIdentifier;
        this.userParameters = userParameters;
        this.loadType = loadType;
    }

    public static String baseUrl(String domain) {
        return domain.contains("://") ? domain : "https://" + domain;
    }

    public String getQuery() {
        String query = "auid=" + Uri.encode(adIdentifier.id) + "&bundle=" + Uri.encode(BFAConfiguration.getPackageName());
        String user = userParameters != null ? userParameters.toQueryString() : "";
        // With no user parameters, or ones that build an empty string, no trailing "&" is added.
        return user.isEmpty() ? query : query + "&" + user;
    }

    public String getUrl() {
        // The domain and id are public fields that the constructor does not set, so both must be
        // filled in before the url is built.
        return baseUrl(adIdentifier.domain) + "/bid?" + getQuery();
    }
}
