package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Told of each bid, or failure, for a Google Ad Manager request.
 */
public interface DFPBidReceivedHandler {
    void receiveBid(PublisherAdRequest dfpReq, BidderResponseContainer bidderResponseContainer);

    void bidFail(AdError error, PublisherAdRequest dfpReq);
}
