package com.elrilor.view.plugplay.bidder;

/**
 * The ad unit and domain a bid was asked from.
 */
public class BidderDetails {
    public String currentAuid;
    public String currentDomain;
}
