/*
 * Keeps a small sorted store of bid containers for one domain and ad unit, refilling it through a
 * BidderManager whose results arrive in receiveBid and bidFail. numInProgress counts loads asked
 * for but not yet answered, so refreshQueue only requests queueLength minus queued minus pending.
 * Each callback adds at most one container, re-sorts by the containers' natural order and drops
 * entries an hour old; dequeueAd hands out the last element and asks for replacements. A failed
 * bid still fills a slot, as a container valued -1.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class QueuedBidderManager implements BidReceivedHandler, Serializable{

	private static String TAG = "QueuedBidderManager";
	private BidderManager bidderManager = null;
	
	private String domain;
	private String adunit;
	private int clientTimeout;
	
	private AdCallParams adCallParams;
	
	private ArrayList<BidderResponseContainer> adQueue = null;
	private int queueLength;
	
	private int numInProgress;
	private int DEFAULT_Q_LENGTH;
	
	private int MAXIMUM_BANNER_Q_LENGTH;
	
	/**
	 * The limits are set before initWithBidderManager because it clamps the requested length
	 * against them, e.g. 0 becomes 1 and 5 becomes 3.
	 */
	public QueuedBidderManager (String domain,String adunit,AdCallParams params,int queuelength) {
		BidderManager bm = new BidderManager(this);
		DEFAULT_Q_LENGTH =1;
		MAXIMUM_BANNER_Q_LENGTH = 3;
		initWithBidderManager(bm, domain, adunit, params, queuelength);
	}

	@Override
	public void receiveBid(BidderResponseContainer bidderResponseContainer) {
		// Decremented first so a later refresh counts this load's slot as free again.
		numInProgress--;

		// When the queue is already full the new container is dropped.
		if(adQueue != null && adQueue.size() < queueLength){
			adQueue.add(bidderResponseContainer);
			Collections.sort(adQueue);
		}

		this.pruneQueue();
	}

	@Override
	public void bidFail(AdError errorCode) {

		BFALogger.warn(TAG, "BidFail - "+ errorCode.getMessage());
		
		numInProgress--;

		if(adQueue != null && adQueue.size() < queueLength){
			BFALogger.debug(TAG, "Failed: still adding container with -1 ");
			
			BidderResponseContainer bidderResponseContainer = new BidderResponseContainer();
			// The placeholder takes a queue slot with value -1 and gets its own timestamp, so it
			// expires like a real bid.
			bidderResponseContainer.preBidValue = -1;
			bidderResponseContainer.createdOn = System.currentTimeMillis();
			
			adQueue.add(bidderResponseContainer);
			Collections.sort(adQueue);
		}
		
		this.pruneQueue();
		// Unlike receiveBid, a failure always triggers a refill here rather than only when pruning
		// removed something.
		this.refreshQueue();

	}
	
	private void initWithBidderManager(BidderManager bm,String domain,String adunit,AdCallParams params,int queuelength) {
		bidderManager = bm;
		this.domain = domain;
		this.adunit = adunit;
		// Every load this manager starts passes a client timeout of 0.
		this.clientTimeout = 0;
		this.adCallParams = params;
		this.queueLength  = queuelength;
		this.adQueue = new ArrayList<BidderResponseContainer>();
		this.numInProgress = 0;
		
		if (this.queueLength < DEFAULT_Q_LENGTH) {
			BFALogger.warn(TAG, "Queue length of " + queuelength + " less than min of " + DEFAULT_Q_LENGTH + ". Setting to " + DEFAULT_Q_LENGTH);
			this.queueLength = DEFAULT_Q_LENGTH;
		}
		
		if (this.queueLength > this.MAXIMUM_BANNER_Q_LENGTH) {
			BFALogger.warn(TAG, "Queue length of " + queuelength + " greater than max of " + MAXIMUM_BANNER_Q_LENGTH + ". Setting to " + MAXIMUM_BANNER_Q_LENGTH);
			this.queueLength = MAXIMUM_BANNER_Q_LENGTH;
		}
	}
	
	public void start() {
		this.refreshQueue();
	}
	
	public BidderResponseContainer dequeueAd() {
		
		BidderResponseContainer ret = null;
		
		// Pruning first keeps an expired entry from being handed out.
		this.pruneQueue();
		
		if(adQueue != null && adQueue.size() > 0) {  
			ret = (BidderResponseContainer)getLastElement(adQueue) ;
			adQueue.remove(getLastElement(adQueue));
			refreshQueue();
		}
		
		return ret;
		
	}
	
	private void pruneQueue() {
		
		if(adQueue != null) {
		boolean removed = false;
		Iterator<BidderResponseContainer> queueIterator = adQueue.iterator();
		while (queueIterator.hasNext()) {
			BidderResponseContainer bidderResponseContainer = queueIterator.next();
			long interval = System.currentTimeMillis() - bidderResponseContainer.createdOn;
			
			// older than one hour
			if(interval >= 3600000L) {
				CacheService.getInstance().removeAdFromCache(bidderResponseContainer);
				queueIterator.remove();
				removed = true;
			}
			
		}
		if (removed) {
			refreshQueue();
		}
	}
	}
	
	private  Object getLastElement(final ArrayList c) {
		Object lastElement=null;
		if (c != null && c.size()>0) {
			
		    final Iterator itr = c.iterator();
		    lastElement=itr.next();
		    while(itr.hasNext()) {
		        lastElement=itr.next();
		    }
		}
		BFALogger.info("Queue","giving the last from the ascending sorted list: "+ ((BidderResponseContainer) lastElement).preBidValue);
		return lastElement;
	}

	private void refreshQueue() {
		
		int numNeeded = 0;
		
		if (adQueue != null) {
			// Example: length 3 with 1 queued and 1 pending gives 1 new load; a zero or negative
			// result starts none.
			numNeeded = queueLength - (adQueue.size()+numInProgress);
		}
		
		for (int i=0; i < numNeeded; i++) {
			this.numInProgress++;
			BFALogger.debug(TAG, "calling BM load(): "+ i);
			this.bidderManager.load(domain, adunit, clientTimeout,adCallParams);
			
		}
	}
	
	
	/**
	 * Destroy method. Call this on onDestroy() of activity.
	 */
	public void destroy(){
		
		// After this adQueue is null, so count returns 0, callbacks add nothing and refreshQueue
		// starts no loads.
		if(adQueue!=null){
			adQueue.clear();
			adQueue = null;
		}
		
		if(bidderManager!=null){
			bidderManager.destroy();
			bidderManager = null;
		}

		// Empties the whole CacheService, not only the entries this manager added.
		CacheService.getInstance().removeAllAdsFromCache();
				
	}
	
	public int count() {
		return adQueue != null ?  adQueue.size() : 0;
	}
	
	public void printQueue() {
		for (BidderResponseContainer bidderResponseContainer : adQueue) {
			BFALogger.info("Queue","list has these elements(in the ascending order) "+ bidderResponseContainer.preBidValue);
		}
	}
	
	
}
