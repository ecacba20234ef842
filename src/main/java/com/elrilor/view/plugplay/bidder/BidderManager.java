/*
 * Each load call builds a new OpenXBidder from a map of ad unit, domain, timeout, ad server and ad
 * size, and sends its request. Its three callbacks are routed to the handler: a bid is stored in
 * the shared CacheService under its transaction state and then passed on, a bid failure becomes an
 * AdError, and a timeout becomes a ServerRequestFailed. Every bidder stays in the list until
 * destroy tears them all down.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.errors.ServerRequestFailed;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the bid server for bids for an ad unit, one bidder per request, and hands each bid (cached
 * by its transaction state) or failure to the handler.
 */
public class BidderManager {
    private static final String TAG = "BidderManager";

    /**
     * May be null (only a warning is logged), so every callback checks it before use.
     */
    private final BidReceivedHandler mHandler;
    /**
     * Grows by one per load and is emptied only by destroy.
     */
    private final List<OpenXBidder> mBidders = new ArrayList<OpenXBidder>();

    public BidderManager(BidReceivedHandler handler) {
        if (handler == null) {
            BFALogger.warn(TAG, "Please specify a BidReceivedHandler!");
        }
        mHandler = handler;
    }

    /**
     * timeout is in seconds; 0 waits for the answer however long it takes.
     */
    public void load(String domain, String adUnit, int timeout, AdCallParams adCallParams) {
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("adUnit", adUnit);
        config.put("domain", domain);
        // Seconds become milliseconds here, e.g. 3 becomes 3000.
        config.put("clientTimeout", timeout * 1000);
        config.put("adServer", BFAConfiguration.AdUnitIdentifierType.MoPub);
        // Null when no ad call parameters are given.
        config.put("adsize", adCallParams != null ? adCallParams.getFlexAdSize() : null);

        OpenXBidder bidder = new OpenXBidder(config, new BidderResponseHandler() {
            @Override
            public void onSuccessfulBidResponse(BidderResponse bidderResponse) {
                // Cached before the handler is told, so the bid is already in the shared cache
                // when receiveBid runs.
                CacheService.getInstance().setBidderResponseContainer(bidderResponse.currentTransactionState,
                        bidderResponse.bidderResponseContainer);
                if (mHandler != null) {
                    mHandler.receiveBid(bidderResponse.bidderResponseContainer);
                }
            }

            @Override
            public void onFailedBidResponse(String errorMsg) {
                if (mHandler != null) {
                    mHandler.bidFail(new AdError(errorMsg));
                }
            }

            @Override
            public void onFailedRequestWithTimeout(String msg) {
                if (mHandler != null) {
                    // ServerRequestFailed extends AdError, so a handler can tell a timeout from
                    // other failures by its type.
                    mHandler.bidFail(new ServerRequestFailed(msg));
                }
            }
        });
        // Tracked before the request goes out, so destroy also reaches a bidder whose answer is
        // still pending.
        mBidders.add(bidder);
        bidder.sendRequest(adCallParams);
    }

    public void destroy() {
        for (OpenXBidder bidder : mBidders) {
            bidder.destroy();
        }
        mBidders.clear();
    }
}
