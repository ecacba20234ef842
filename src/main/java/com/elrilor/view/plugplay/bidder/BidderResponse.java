package com.elrilor.view.plugplay.bidder;

/**
 * A bid as a bidder answers it.
 */
public class BidderResponse {
    public BidderDetails bidderDetails;
    public String currentTransactionState;
    public BidderResponseContainer bidderResponseContainer;
    public int clientTimeout;
    public long bidderDeltaAfterResponse;
}
