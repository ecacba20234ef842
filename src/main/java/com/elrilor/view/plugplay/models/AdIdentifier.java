package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;

/**
 * Which ad unit on which bid server domain, for which ad server.
 */
public class AdIdentifier {
    public String domain;
    public String id;
    public final BFAConfiguration.AdUnitIdentifierType type;

    public AdIdentifier(BFAConfiguration.AdUnitIdentifierType type) throws AdError {
        if (type == null) {
            throw new AdError("No ad server given for the ad unit");
        }
        this.type = type;
    }
}
