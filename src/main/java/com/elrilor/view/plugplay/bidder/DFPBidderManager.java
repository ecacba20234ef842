/*
 * Runs one OpenX bid request per load call and, when a bid succeeds, writes that bid's keywords
 * into the custom targeting of a DFP PublisherAdRequest before handing the request to the
 * DFPBidReceivedHandler. loadWithDFPRequest converts the timeout to milliseconds and calls init.
 * init builds a config map and an OpenXBidder whose callback captures the request, the domain and
 * ad unit details, and that map. On success the response is stored in CacheService, the three
 * "oxbfa" keys are replaced, and receiveBid is called. Failures and timeouts go to bidFail with
 * the same request.
 */
package com.elrilor.view.plugplay.bidder;

import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.errors.ServerRequestFailed;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.SDKInitListener;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DFPBidderManager implements SDKInitListener {
    private static final String TAG = "BidderManager";

    /**
     * Stays null when the constructor gets null, and every callback checks it first, so with no
     * handler bids are cached but never reported.
     */
    private DFPBidReceivedHandler pubNewPreBidHTMLHandler;

    private OpenXBidder openXBidder;
    /**
     * Set to DFP only when a handler was given; otherwise it stays null and null is what goes into
     * the config map as "adServer".
     */
    private BFAConfiguration.AdUnitIdentifierType adUnitIdentifierType;

    public PublisherAdRequest dfpReq;

    public DFPBidderManager(DFPBidReceivedHandler pubPreBidHTMLHandler) {
		super();

		if (pubPreBidHTMLHandler == null) {
			BFALogger.warn(TAG, "Please specify a BidReceivedHandler!");
		}
		else {
			this.pubNewPreBidHTMLHandler = pubPreBidHTMLHandler;
            this.adUnitIdentifierType = BFAConfiguration.AdUnitIdentifierType.DFP;
		}
	}

    /**
     * Works on the Bundle returned by getCustomTargeting, so the keys leave the caller's request
     * object itself; a null request is only logged.
     */
    private static void removeOpenXKeywordsFromDFP(PublisherAdRequest dfpReq) {
        if(dfpReq == null) {
            BFALogger.warn(TAG, "Unable to remove used bid from a null PublisherAdRequest object.");
        } else {
            BFALogger.info(TAG, "Removing used bid from PublisherAdRequest's custom targeting field.");
            Bundle customTargeting = dfpReq.getCustomTargeting();
            Set<String> keysToRemove = getOpenXKeywordKeys();
            for (String key : keysToRemove) {
                customTargeting.remove(key);
            }
        }
    }

    /**
     * These are the same three keys that getKeywords writes, so removing them clears everything a
     * previous bid added.
     */
    private static Set<String> getOpenXKeywordKeys() {
        HashSet<String> keywordKeys = new HashSet<String>();
        keywordKeys.add("oxbfa");
        keywordKeys.add("oxbfa_reqdata");
        keywordKeys.add("oxbfa_domain");
        return keywordKeys;
    }

    @Override
    public void onSDKInit() {

    }

	public void loadWithDFPRequest(String bidderDomain, String bidderAdUnit, int bidderRequestTimeout, AdCallParams adCallParams, PublisherAdRequest dfpRequest) {

		// The timeout arrives in seconds and leaves in milliseconds, e.g. 3 becomes 3000;
		// flexAdSize is null when adCallParams is null, but adCallParams is still passed to
		// sendRequest as given.
		Bidder bidder = init(bidderDomain, bidderAdUnit, bidderRequestTimeout * 1000, dfpRequest, adCallParams != null ? adCallParams.getFlexAdSize() : null);
		if (bidder != null) {
			bidder.sendRequest(adCallParams);
		}
	}

	private Bidder init(String bidderDomain, String bidderAdUnit, int bidderTimeout, PublisherAdRequest dfpReq, String flexAdSize) {
        // Final copy of the millisecond timeout so the callback can restore it when a response
        // carries no timeout of its own.
        final int clientTimeout = bidderTimeout;
        final BidderDetails bidderDetails = new BidderDetails();
        bidderDetails.currentAuid = bidderAdUnit;
        bidderDetails.currentDomain = bidderDomain;

        final HashMap<String, Object> openXBidderAdConfig = new HashMap<String, Object>();
        openXBidderAdConfig.put("adUnit", bidderAdUnit);
        openXBidderAdConfig.put("domain", bidderDomain);
        openXBidderAdConfig.put("clientTimeout", bidderTimeout);
        openXBidderAdConfig.put("adServer", adUnitIdentifierType);
        openXBidderAdConfig.put("adsize", flexAdSize);

		// Each call assigns a new bidder to this one field, so destroy reaches only the most
		// recently created bidder.
		this.openXBidder = new OpenXBidder(openXBidderAdConfig, new BidderResponseHandler() {

            @Override
            public void onSuccessfulBidResponse(BidderResponse bidderResponse) {
                if (pubNewPreBidHTMLHandler != null) {
                    if (bidderResponse != null) {
                        // Attached before the keywords are built because getKeywords reads
                        // bidderDetails.currentDomain for "oxbfa_domain".
                        bidderResponse.bidderDetails = bidderDetails;
                        // The container is cached under the response's transaction state whether
                        // or not a DFP request is present.
                        CacheService.getInstance().setBidderResponseContainer(bidderResponse.currentTransactionState, bidderResponse.bidderResponseContainer);

                        // With no DFP request the handler is not told of the bid at all, so a
                        // caller waiting on receiveBid gets neither it nor bidFail.
                        if(dfpReq != null){
                            setOpenXKeywordsInDfpRequest(dfpReq, bidderResponse);
                            BFALogger.info(TAG, "BM: sending dfp req : " + dfpReq.getCustomTargeting().get("oxbfa_reqdata"));
                            pubNewPreBidHTMLHandler.receiveBid(dfpReq, bidderResponse.bidderResponseContainer);
                        }

                        //set ClientTimeout
                        if (bidderResponse.clientTimeout > 0) {
                            openXBidderAdConfig.put("clientTimeout", bidderResponse.clientTimeout);
                        } else {
                            openXBidderAdConfig.put("clientTimeout", clientTimeout);
                        }
                    }
                }
            }

            @Override
            public void onFailedBidResponse(String errorMsg) {
                // The same request object goes back with the error so the handler can ask for it
                // again.
                if (pubNewPreBidHTMLHandler != null) {
                    AdError e = new AdError(errorMsg);
                    pubNewPreBidHTMLHandler.bidFail(e, dfpReq);
                }
            }


            @Override
            public void onFailedRequestWithTimeout(String msg) {
                // A timeout is reported as ServerRequestFailed, which is an AdError, through the
                // same bidFail path as other failures.
                AdError sre = new ServerRequestFailed(msg);
                if (pubNewPreBidHTMLHandler != null) {
                    pubNewPreBidHTMLHandler.bidFail(sre, dfpReq);
                }
            }

        });

		return openXBidder;
	}

    private ArrayList<Pair<String, String>> getKeywordsFromTopBid(BidderResponse bidderResponse) {
        return getKeywords(bidderResponse);
    }

	/**
	 * Returns null for a null response; otherwise three pairs. For "oxbfa", a 300 by 250 container
	 * gives "300x250_" followed by the String.valueOf of preBidValue.
	 */
	private ArrayList<Pair<String, String>> getKeywords(BidderResponse bidderResponse) {
        ArrayList<Pair<String, String>> keywordsPairs = null;
        if(bidderResponse == null){
            //do nothing
        }else {
            keywordsPairs = new ArrayList<Pair<String, String>>();
            keywordsPairs.add(new Pair<String, String>("oxbfa_reqdata", bidderResponse.bidderResponseContainer.acjArgs));

            String dfpPrice_oxbfa = String.valueOf(bidderResponse.bidderResponseContainer.width) + "x" + String.valueOf(bidderResponse.bidderResponseContainer.height) + "_" + String.valueOf(bidderResponse.bidderResponseContainer.preBidValue);
            keywordsPairs.add(new Pair<String, String>("oxbfa", dfpPrice_oxbfa));
            keywordsPairs.add(new Pair<String, String>("oxbfa_domain", bidderResponse.bidderDetails.currentDomain));
        }
        return keywordsPairs;
    }

    private void setOpenXKeywordsInDfpRequest(PublisherAdRequest dfpReq, BidderResponse bidderResponse) {
        // Old keys are cleared first so the request carries only the latest bid, even when it has
        // been reused across several loads.
        removeOpenXKeywordsFromDFP(dfpReq);

        final ArrayList<Pair<String, String>> pairs = getKeywordsFromTopBid(bidderResponse);
        if (pairs != null && !pairs.isEmpty()) {
            final Bundle customTargeting = dfpReq.getCustomTargeting();
            for (Pair<String, String> pair : pairs) {

                BFALogger.info(TAG, String.format("Adding custom targeting: %s:%s", pair.first, pair.second));
                customTargeting.putString(pair.first, pair.second);
            }
        }
    }

    /**
     * Safe to call before any load; it does nothing until a bidder exists.
     */
    public void destroy(){
        if(openXBidder != null){
            openXBidder.destroy();
        }
    }
}
