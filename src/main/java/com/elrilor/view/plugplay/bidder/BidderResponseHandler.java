package com.elrilor.view.plugplay.bidder;

/**
 * Told what became of a bidder's request.
 */
public interface BidderResponseHandler {
    void onSuccessfulBidResponse(BidderResponse bidderResponse);

    void onFailedBidResponse(String errorMsg);

    void onFailedRequestWithTimeout(String msg);
}
