/*
 * Keeps a short queue of DFP requests, each paired with a bid result, filled in advance through a
 * DFPBidderManager that reports back to this object as its DFPBidReceivedHandler. start issues as
 * many loads as queueLength minus queued and in-flight entries. receiveBid and bidFail each lower
 * the in-flight count, add an entry (failures with preBidValue -1), sort and prune.
 * dequeueAdContainer hands out the last entry and requests a replacement for its request. destroy
 * drops the queue and the bidder and empties the whole CacheService.
 */
package com.elrilor.view.plugplay.bidder;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

// DFPQueuedBidderManager
//
// This class will use the DFPBidderManager to request banner ads.  It supports a queue of banner ads that
// are acquired in advance of being needed.
//

public class DFPQueuedBidderManager implements DFPBidReceivedHandler, Serializable {

    private static String TAG = "DFPQueuedBidderManager";

    /**
     * Re-sorted by PublisherAdRequestContainer's natural order after every insert;
     * dequeueAdContainer takes the last element of that order.
     */
    private ArrayList<PublisherAdRequestContainer> adQueue;

    /**
     * The requested queue length is clamped between these two bounds, so 0 becomes 1 and 5 becomes
     * 3.
     */
    private int DEFAULT_Q_LENGTH = 1;
    private int MAXIMUM_BANNER_Q_LENGTH = 3;

    private DFPBidderManager bidderManager;
    private String domain;
    private String adunit;
    /**
     * Set to 0 in init and never changed here, so every load passes a 0 second timeout to the
     * bidder manager.
     */
    private int clientTimeout;

    private AdCallParams adCallParams;

    private int queueLength;
    /**
     * Loads started but not yet answered, raised per load and lowered in receiveBid and bidFail;
     * together with the queue size it limits how many loads start.
     */
    private int numInProgress;
    private PublisherAdRequestContainer dfpContainer;

    /**
     * refreshAll indexes this array from 0 up to the number of loads needed, so it must hold at
     * least queueLength requests (at most 3).
     */
    private PublisherAdRequest[] m_dfpReqs = new PublisherAdRequest[0];

    public DFPQueuedBidderManager(PublisherAdRequest[] dfpReqs, String bidderDomain, String bidderAdUnit, AdCallParams adCallParams,
                                  int queueLength) {

        m_dfpReqs = dfpReqs;
		// Passing this as the handler routes every bid result and failure back into receiveBid and
		// bidFail.
		this.initWithBidderManager(new DFPBidderManager(this), bidderDomain, bidderAdUnit, adCallParams, queueLength);
	}

    @Override
	public void receiveBid(PublisherAdRequest dfpReq, BidderResponseContainer bidResponseContainer) {
		this.numInProgress--;

        // When the queue is already full the bid is dropped here, although DFPBidderManager has
        // already cached it.
        if (adQueue != null && adQueue.size() < queueLength) {
            dfpContainer = new PublisherAdRequestContainer(dfpReq);
            dfpContainer.bidderResponseContainer = bidResponseContainer;
            adQueue.add(dfpContainer);
            Collections.sort(adQueue);
        }

       this.pruneQueue();
	}


	@Override
	public void bidFail(AdError errorMsg, PublisherAdRequest failedPublisherReq) {
		BFALogger.warn(TAG, "BidFail - " + errorMsg.getMessage());
        this.numInProgress--;

        // A placeholder with value -1 and the current time still fills a slot, and it ages out
        // after an hour like any other entry.
        if (adQueue != null && adQueue.size() < queueLength) {

            BFALogger.debug(TAG, "Failed: still adding container with -1 ");
            PublisherAdRequestContainer failedDfpContainer = new PublisherAdRequestContainer(failedPublisherReq);
            BidderResponseContainer failedResponseContainer = new BidderResponseContainer();
            failedResponseContainer.preBidValue = -1;
            failedResponseContainer.createdOn = System.currentTimeMillis();
            failedDfpContainer.bidderResponseContainer = failedResponseContainer;

            adQueue.add(failedDfpContainer);
            Collections.sort(adQueue);
        }

        pruneQueue();

        // Asks again for the failed request only while queued plus in-flight entries stay below
        // queueLength; with the placeholder just added that count is often already met.
        this.refreshSingleRequest(failedPublisherReq);
	}

    private void initWithBidderManager(DFPBidderManager bm, String bidderDomain, String bidderAdUnit, AdCallParams adCallParams, int queueLength) {
        this.bidderManager = bm;
        this.domain = bidderDomain;
        this.adunit = bidderAdUnit;
        this.clientTimeout = 0;
        this.adCallParams = adCallParams;
        this.queueLength = queueLength;
        this.adQueue = new ArrayList<PublisherAdRequestContainer>();
        this.numInProgress = 0;

        if (this.queueLength < DEFAULT_Q_LENGTH) {
            BFALogger.warn(TAG, "Queue length of " + queueLength + " less than min of " + DEFAULT_Q_LENGTH + ". Setting to " + DEFAULT_Q_LENGTH);
            this.queueLength = DEFAULT_Q_LENGTH;
        }
        if (this.queueLength > MAXIMUM_BANNER_Q_LENGTH) {
            BFALogger.warn(TAG, "Queue length of " + queueLength + " greater than max of " + MAXIMUM_BANNER_Q_LENGTH + ". Setting to " + MAXIMUM_BANNER_Q_LENGTH);
            this.queueLength = MAXIMUM_BANNER_Q_LENGTH;
        }
    }

    public void start() {
        this.refreshAll();
    }

    /**
     * Returns null when the queue is empty and starts refilling instead, so the first call after
     * start usually yields nothing.
     */
    public PublisherAdRequestContainer dequeueAdContainer() {
        PublisherAdRequestContainer ret = null;
        this.pruneQueue();
        if (adQueue != null && adQueue.size() > 0) {
            ret = (PublisherAdRequestContainer)this.getLastElement(adQueue);
            adQueue.remove(this.getLastElement(adQueue));
            refreshSingleRequest(ret.dfpRequest);
        } else {
            this.refreshAll();
        }

        return ret;
    }

    /**
     * Entries one hour old or more (3600000 ms) are removed from CacheService and from adQueue,
     * and their slots are requested again.
     */
    private void pruneQueue() {
        if(adQueue != null){
            boolean removed = false;
            //Iterate and remove outdated ads (older than one hour) from the cache and the queue.
            Iterator<PublisherAdRequestContainer> queueIterator = adQueue.iterator();
            while(queueIterator.hasNext()){
                PublisherAdRequestContainer updatedDFPReqContainer = queueIterator.next();
                // An entry created 61 minutes ago gives a difference of at least 3600000 and is
                // evicted; one created 59 minutes ago stays.
                long diff = System.currentTimeMillis()-updatedDFPReqContainer.bidderResponseContainer.createdOn;
                if(diff >= 3600000L){
                    CacheService.getInstance().removeAdFromCache(updatedDFPReqContainer.bidderResponseContainer);
                    queueIterator.remove();
                    removed = true;
                }
            }
            if(removed){
                // Refills by refreshAll, which takes requests from m_dfpReqs starting at index 0
                // rather than reusing the evicted requests.
                this.refreshAll();
            }
        }
    }

    /**
     * Walks the whole list to reach its final element; returns null for a null or empty list.
     */
    public Object getLastElement(ArrayList c){
        Object lastElement = null;
        if(c != null && c.size() >0 ){
            Iterator itr = c.iterator();
            lastElement = itr.next();
            while(itr.hasNext()) {
                lastElement=itr.next();
            }
        }
        return lastElement;
    }

    private void refreshAll() {
        int numNeeded = 0;
        if (this.adQueue != null) {
            // With queueLength 3, one queued and one in flight, one load starts using
            // m_dfpReqs[0]; a negative result starts none.
            numNeeded = queueLength - (adQueue.size() + this.numInProgress);
        }

        for (int i = 0; i < numNeeded; i++) {
            this.numInProgress++;
            bidderManager.loadWithDFPRequest(this.domain, this.adunit, this.clientTimeout, this.adCallParams, m_dfpReqs[i]);
        }
    }

    /**
     * Same count as refreshAll, but every load reuses the one given request.
     */
    private void refreshSingleRequest(PublisherAdRequest inRefreshItem) {
        int numNeeded = 0;
        if (this.adQueue != null) {
            numNeeded = queueLength - (adQueue.size() + this.numInProgress);
        }

        for (int i = 0; i < numNeeded; i++) {
            this.numInProgress++;
            bidderManager.loadWithDFPRequest(this.domain, this.adunit, this.clientTimeout, this.adCallParams, inRefreshItem);
        }
    }

    /**
     * The cache is emptied of all ads, not only this queue's; callbacks arriving later see a null
     * queue and add nothing.
     */
    public void destroy() {
        if(this.adQueue != null){
            this.adQueue.clear();
            this.adQueue = null;
        }
        if(this.bidderManager != null){
            this.bidderManager.destroy();
            this.bidderManager = null;
        }
        CacheService.getInstance().removeAllAdsFromCache();
    }

    /**
     * Lists preBidValue in queue order, each followed by a comma, e.g. "-1," for a single failed
     * placeholder.
     */
    public String printQueue() {
        StringBuilder sb = new StringBuilder();
        for(PublisherAdRequestContainer pubBidderResponseContainer : adQueue ) {
            sb.append(pubBidderResponseContainer.bidderResponseContainer.preBidValue);
            sb.append(",");
        }

        return sb.toString();
    }

    public int count() {
        return (this.adQueue != null) ? this.adQueue.size() : 0;
    }

}
