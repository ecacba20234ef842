/*
 * Abstract base for one source of bids. A subclass sends its request from the given ad call
 * parameters and then reports the bid it got: a rounded value, creative HTML, size, impression and
 * click urls, and whether it is MRAID. The protected fields give subclasses room for per-bidder
 * settings and request timing.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;

import java.util.HashMap;

/**
 * A source of bids for one ad unit on one bid server domain, and the bid it holds.
 */
public abstract class Bidder {
    protected String bidderDomain;
    protected String bidderAdUnit;
    protected String adSize;
    protected String impressionURL;
    protected String transactionState;
    protected String transactionURL;
    protected int clientTimeout;
    protected BFAConfiguration.AdUnitIdentifierType adServer;
    protected long bidderDelta;

    public Bidder(HashMap<String, Object> dictionary) {
    }

    public abstract void sendRequest(AdCallParams adCallParams);

    public abstract int getRoundedBidValue();

    public abstract String getBidderAdHtml();

    public abstract int getBidderAdWidth();

    public abstract int getBidderAdHeight();

    public abstract String getBidderImpressionUrl();

    public abstract String getBidderClickUrl();

    public abstract boolean isMRAID();
}
