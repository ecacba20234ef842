package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;

/**
 * Told of each bid, or failure.
 */
public interface BidReceivedHandler {
    void receiveBid(BidderResponseContainer bidderResponseContainer);

    void bidFail(AdError error);
}
